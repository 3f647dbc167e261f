/*
 * Shows a success-style SweetAlert dialog with the given title and message; no click listener is
 * attached here.
 */
package com.bridelin.musicplayer.common;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class AlertDialoguePositive {
    public void showAlertDialog(Context context, String title, String message,
                                Boolean val) {
        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .show();

    }
}
