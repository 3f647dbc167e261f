/*
 * Three button-visibility states: none shown, left visible, or right visible.
 */
package com.bridelin.musicplayer.common;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
