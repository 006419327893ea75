/*
 * Shows long-duration snackbars with fixed action, background and text colors. One variant's
 * action opens the app settings through PermissionHelper, the other has an OK action with an empty
 * handler.
 */
package com.learn.draw.sub.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.learn.draw.sub.R;

public class SnackbarUtils {

    /**
     * context is held by the click listener and used only when the settings action is tapped.
     */
    public static void showPermissionSnackbar(final Context context, View view, int resId){
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.permission_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.INSTANCE.openAppSettings(context);
            }
        });

        // Colors are packed ARGB ints, and the same values are used in showSnackbar so both
        // variants match.
        int color = -13528833;
        snackbar.setActionTextColor(color);

        color = -986896;
        snackbar.getView().setBackgroundColor(color);

        // Fetches the message TextView by the design library's snackbar_text id so it can take up
        // to three lines and the custom text color.
        TextView textView = (TextView)
                snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        color = -14540254;
        textView.setTextColor(color);
        snackbar.show();
    }

    public static void showSnackbar(View view, int resId){
        Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
        // The empty listener still makes the OK button appear, and Snackbar dismisses itself when
        // its action is clicked.
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        int color = -13528833;
        snackbar.setActionTextColor(color);

        color = -986896;
        snackbar.getView().setBackgroundColor(color);

        TextView textView = (TextView)
                snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        color = -14540254;
        textView.setTextColor(color);
        snackbar.show();
    }
}
