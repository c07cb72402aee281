// Stand-in for Google Drive API v3 (com.google.apis:google-api-services-drive): a files.list result, see README.
package com.google.api.services.drive.model;

import java.util.List;

public final class FileList {

    private List<File> files;

    public List<File> getFiles() { return files; }

    public FileList setFiles(List<File> files) { this.files = files; return this; }

    @Override
    public String toString() { return "FileList{files=" + files + "}"; }
}
