/*
 * Two-method callback that AlertDialogNegative invokes when the user confirms or cancels.
 */
package com.bridelin.musicplayer.common;

public interface DialogClick {
    void onPositive(Object data);
    void onNegative(String data);
}
