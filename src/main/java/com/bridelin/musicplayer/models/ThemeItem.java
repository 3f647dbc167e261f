/*
 * Holds a theme's name plus two int colours, a base and a primary, through plain getters and
 * setters.
 */
package com.bridelin.musicplayer.models;

public class ThemeItem {
    String themename;
    int colorcode;

    public int getColorcodeprimary() {

        return colorcodeprimary;
    }

    public void setColorcodeprimary(int colorcodeprimary) {
        this.colorcodeprimary = colorcodeprimary;
    }

    int colorcodeprimary;

    public int getColorcode() {
        return colorcode;
    }

    public void setColorcode(int colorcode) {
        this.colorcode = colorcode;
    }

    /**
     * The colour-name accessors read and write themename.
     */
    public String getColorname() {
        return themename;
    }

    public void setColorname(String colorname) {
        this.themename = colorname;
    }
}
