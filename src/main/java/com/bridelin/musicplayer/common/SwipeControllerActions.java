package com.bridelin.musicplayer.common;

/**
 * What a tap on a button revealed by SwipeController does.
 */
public abstract class SwipeControllerActions {

    public void onRightClicked(int position) {
    }
}
