/*
 * Response object for one scaled image, filled when it is constructed. The constructor copies
 * identifying, container, date, media-type and download details from a Confluence Attachment, and
 * stores the scaled image URLs and dimensions that the caller passes in. No reference to the
 * attachment is kept, so later changes to the attachment aren't reflected here. Every field also
 * has a public setter, so any copied value can be overwritten afterwards.
 */
package de.drarovio.confluence.plugins.model;

import com.atlassian.confluence.pages.Attachment;

public class ImageResponse {
    private Long forAttachmentId;
    /**
     * Kept alongside the numeric id in the attachment's own string form, so callers needing text
     * don't have to convert it.
     */
    private String forAttachmentIdAsString;
    private String forTitle;
    /**
     * The id of the attachment's container, not of the attachment itself.
     */
    private Long forContentId;
    /**
     * Holds the date as text, in whatever format the date object's toString produces.
     */
    private String forCreationDate;
    private String forMediaType;
    private String forLinkDownload;
    private String scaledImageURL;
    private String scaled2xImageURL;
    /**
     * Boxed so a missing dimension can be null; the constructor stores whatever the caller gives
     * and computes nothing.
     */
    private Integer width;
    private Integer height;

    /**
     * The URLs and sizes are taken as given and not derived from the attachment. The attachment,
     * its container and its creation date are dereferenced directly, so if any of them is null the
     * constructor throws a NullPointerException.
     */
    public ImageResponse(Attachment forAttachment, String scaledImageURL, String scaled2xImageURL, Integer width
            , Integer height) {
        this.forAttachmentId = forAttachment.getId();
        this.forAttachmentIdAsString = forAttachment.getIdAsString();
        this.forTitle = forAttachment.getTitle();
        this.forContentId = forAttachment.getContainer().getId();
        this.forCreationDate = forAttachment.getCreationDate().toString();
        this.forMediaType = forAttachment.getMediaType();
        // Copies the attachment's download path as returned, separate from the scaled URLs above.
        this.forLinkDownload = forAttachment.getDownloadPath();
        this.scaledImageURL = scaledImageURL;
        this.scaled2xImageURL = scaled2xImageURL;
        this.width = width;
        this.height = height;
    }

    public Long getForAttachmentId() {
        return forAttachmentId;
    }

    public String getForAttachmentIdAsString() {
        return forAttachmentIdAsString;
    }

    public String getForTitle() {
        return forTitle;
    }

    public Long getForContentId() {
        return forContentId;
    }

    public String getForCreationDate() {
        return forCreationDate;
    }

    public String getForMediaType() {
        return forMediaType;
    }

    public String getForLinkDownload() {
        return forLinkDownload;
    }

    public String getScaledImageURL() {
        return scaledImageURL;
    }

    public String getScaled2xImageURL() {
        return scaled2xImageURL;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setForAttachmentId(Long forAttachmentId) {
        this.forAttachmentId = forAttachmentId;
    }

    public void setForAttachmentIdAsString(String forAttachmentIdAsString) {
        this.forAttachmentIdAsString = forAttachmentIdAsString;
    }

    public void setForTitle(String forTitle) {
        this.forTitle = forTitle;
    }

    public void setForContentId(Long forContentId) {
        this.forContentId = forContentId;
    }

    public void setForCreationDate(String forCreationDate) {
        this.forCreationDate = forCreationDate;
    }

    public void setForMediaType(String forMediaType) {
        this.forMediaType = forMediaType;
    }

    public void setForLinkDownload(String forLinkDownload) {
        this.forLinkDownload = forLinkDownload;
    }

    public void setScaledImageURL(String scaledImageURL) {
        this.scaledImageURL = scaledImageURL;
    }

    public void setScaled2xImageURL(String scaled2xImageURL) {
        this.scaled2xImageURL = scaled2xImageURL;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
