package com.bridelin.musicplayer.models;

/**
 * A folder shown in the Folders tab, or a row of TABLE_BLOCKED_FOLDER. The path is absolute and
 * has no trailing slash, e.g. "/storage/emulated/0/Music"; the id is set only for stored rows.
 */
public class FolderModel {
    private String id;
    private String foldername;
    private String folderpath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFoldername() {
        return foldername;
    }

    public void setFoldername(String foldername) {
        this.foldername = foldername;
    }

    public String getFolderpath() {
        return folderpath;
    }

    public void setFolderpath(String folderpath) {
        this.folderpath = folderpath;
    }
}
