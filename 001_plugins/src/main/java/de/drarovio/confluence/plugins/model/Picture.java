/*
 * Jackson maps a stored gallery's picture entries to and from this bean. Unknown keys in the JSON
 * are skipped, so extra fields in stored data do not fail the read. The tests show that scaling
 * and moving a gallery fill in the scaled links, the original size and the content id after the
 * picture is first saved.
 */
package de.drarovio.confluence.plugins.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One picture of a gallery: its attachment, its scaled copies and the original size.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Picture implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String id;

    @JsonProperty
    private String fileName;

    @JsonProperty
    private String linkDownload;

    /**
     * Stays null when the picture already fits the gallery size; the test's 300×200 picture in a
     * 900×600 gallery gets no scaled copy.
     */
    @JsonProperty
    private String scaledImageURL;

    @JsonProperty
    private String scaled2xImageURL;

    @JsonProperty
    private Integer originalWidth;

    @JsonProperty
    private Integer originalHeight;

    /**
     * After a gallery moves to another page, this holds that page's id.
     */
    @JsonProperty
    private String contentId;

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLinkDownload() {
        return linkDownload;
    }

    public String getScaledImageURL() {
        return scaledImageURL;
    }

    public String getScaled2xImageURL() {
        return scaled2xImageURL;
    }

    public Integer getOriginalWidth() {
        return originalWidth;
    }

    public Integer getOriginalHeight() {
        return originalHeight;
    }

    public String getContentId() {
        return contentId;
    }

    @JsonProperty
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @JsonProperty
    public void setLinkDownload(String linkDownload) {
        this.linkDownload = linkDownload;
    }

    @JsonProperty
    public void setScaledImageURL(String scaledImageURL) {
        this.scaledImageURL = scaledImageURL;
    }

    @JsonProperty
    public void setScaled2xImageURL(String scaled2xImageURL) {
        this.scaled2xImageURL = scaled2xImageURL;
    }

    @JsonProperty
    public void setOriginalWidth(Integer originalWidth) {
        this.originalWidth = originalWidth;
    }

    @JsonProperty
    public void setOriginalHeight(Integer originalHeight) {
        this.originalHeight = originalHeight;
    }

    @JsonProperty
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
}
