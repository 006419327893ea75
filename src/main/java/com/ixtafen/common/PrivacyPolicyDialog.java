/*
 * Shows a modal privacy-policy prompt with two buttons. show inflates the layout, builds the
 * dialog and wires accept and close. Both buttons dismiss it, and only accept reports back through
 * AcceptListener, after the dismissal.
 */
package com.ixtafen.common;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Privacy-policy prompt. Accepting closes it and calls the callback; closing it does not, so the
 * caller asks again next time.
 */
public class PrivacyPolicyDialog {
    public interface AcceptListener {
        void onAccept();
    }

    public static void show(Activity activity, final AcceptListener callback) {
        View contentView = activity.getLayoutInflater().inflate(R.layout.ewc_dialog_private_policy, null);
        // Not cancelable, so Back and outside taps do nothing and only the accept and close
        // buttons end the prompt.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.EwcPrivateDialog)
                .setView(contentView)
                .setCancelable(false)
                .create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.EwcDialogAnimation;
        contentView.findViewById(R.id.ewc_pp_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onAccept, so the callback runs with the prompt
                // already gone.
                dialog.dismiss();
                callback.onAccept();
            }
        });
        contentView.findViewById(R.id.ewc_pp_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
