package com.jalriro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.R;
import app.res.Ids;

/**
 * Builds, shows and dismisses the app's dialogs.
 */
public final class DialogHelper {

    /**
     * A progress dialog whose text view has the id Ids.message; created, not yet shown.
     */
    public static Dialog showProgress(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_progress)
                .setCancelable(cancelable)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.create();
        TextView messageView = dialog.findViewById(Ids.message);
        if (messageView != null && message != null) {
            messageView.setText(message);
        }
        return dialog;
    }

    public static void show(Dialog dialog) {
        dialog.show();
    }

    /**
     * Safe when the dialog is not showing or its activity is gone.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window was already detached
            }
        }
    }
}
