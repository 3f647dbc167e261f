/*
 * Shows an error-style SweetAlert dialog with Retry and Cancel buttons. Each button first
 * dismisses the dialog with animation and then reports the choice through the caller's
 * DialogClick.
 */
package com.bridelin.musicplayer.common;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class AlertDialogNegative {

    public void showAlertDialog(Context context, String title, String message,
                                final DialogClick dialogClick) {
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText("Retry")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // Retry is reported as onPositive with an empty-string payload, so callers
                        // should not expect data here.
                        dialogClick.onPositive("");
                    }
                })
                .setCancelButton("Cancel", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        // Cancel is reported as onNegative, also with an empty payload.
                        dialogClick.onNegative("");
                    }
                })
                .show();

    }
}
