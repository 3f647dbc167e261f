/*
 * Holds a single package-private font name field with no accessors.
 */
package com.bridelin.musicplayer.models;

public class FontItem {
    String fontname;
}
