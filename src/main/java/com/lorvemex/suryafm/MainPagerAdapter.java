/*
 * Supplies the main ViewPager's two fragments and makes a fresh one on each getItem call.
 */
package com.lorvemex.suryafm;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The main screen's two pages: index 0 is the player, index 1 the web page.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0, even one out of range, gives the web page.
        if (position == 0) {
            return new PlayerFragment();
        }
        return new WebViewFragment();
    }

    @Override
    public int getCount() {
        // Must agree with the cases getItem tells apart.
        return 2;
    }
}
