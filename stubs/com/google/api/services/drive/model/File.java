// Stand-in for Google Drive API v3 (com.google.apis:google-api-services-drive): file metadata, see README.
// Java, like the library's model classes, so that Kotlin callers see platform types.
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;
import java.util.List;

public final class File {

    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private Long size;
    private DateTime modifiedTime;

    public String getId() { return id; }

    public File setId(String id) { this.id = id; return this; }

    public String getName() { return name; }

    public File setName(String name) { this.name = name; return this; }

    public String getMimeType() { return mimeType; }

    public File setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

    public List<String> getParents() { return parents; }

    public File setParents(List<String> parents) { this.parents = parents; return this; }

    /** Content length in bytes; null for a folder. */
    public Long getSize() { return size; }

    public File setSize(Long size) { this.size = size; return this; }

    public DateTime getModifiedTime() { return modifiedTime; }

    public File setModifiedTime(DateTime modifiedTime) { this.modifiedTime = modifiedTime; return this; }

    @Override
    public String toString() {
        return "File{id=" + id + ", name=" + name + ", mimeType=" + mimeType + ", parents=" + parents
                + ", size=" + size + ", modifiedTime=" + modifiedTime + "}";
    }
}
