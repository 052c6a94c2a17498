/*
 * Shows a long, centred toast with an icon placed before its text.
 */
package com.lorvemex.suryafm;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ToastHelper {
    private Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void showIconToast(int resource, String text) {
        Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);

        // The toast's default view is cast to LinearLayout; adding the image at index 0 puts it
        // ahead of the existing text view.
        LinearLayout toastLayout = (LinearLayout) t.getView();
        ImageView toastIcon = new ImageView(context);
        toastIcon.setImageResource(resource);

        toastLayout.addView(toastIcon, 0);
        t.show();
    }
}
