// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Attachment extends ContentEntityObject {
    private final String fileName;
    private final String mediaType;
    private long fileSize;
    private final String versionComment;
    private ContentEntityObject container;

    public Attachment(String fileName, String mediaType, long fileSize, String versionComment) {
        this.fileName = fileName;
        this.mediaType = mediaType;
        this.fileSize = fileSize;
        this.versionComment = versionComment;
        setTitle(fileName);
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileExtension() {
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }

    public String getMediaType() {
        return mediaType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    /**
     * The stand-in keeps one version of an attachment: a new upload replaces its content.
     */
    public ContentEntityObject getLatestVersion() {
        return this;
    }

    /**
     * Builds the path from the container id and the encoded file name only; Confluence also
     * appends version and modification-date query parameters.
     */
    public String getDownloadPath() {
        return "/download/attachments/" + container.getId() + "/"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
