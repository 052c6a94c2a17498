/*
 * Shadows Toast.makeText so that every toast made under test gets a view shaped like the
 * platform's.
 */
package com.lorvemex.suryafm;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast: Android gives an app targeting SDK &lt; 30 a LinearLayout holding the text,
 * which ToastHelper adds its icon to; Robolectric gives none, so this shadow does Android's part.
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // ShadowToast's makeText does the recording that shownToastCount and getTextOfLatestToast
        // read.
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);
        // Once a view is set, getView returns this layout, so code that adds an icon finds a
        // LinearLayout with the text at index 0.
        toast.setView(layout);
        return toast;
    }
}
