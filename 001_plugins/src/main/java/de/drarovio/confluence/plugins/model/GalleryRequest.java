/*
 * JSON-mapped input that describes a gallery as it arrives in a request. It has the same fields as
 * Gallery, plus a displayPlainInMobile flag. Jackson builds it with the no-arg constructor and the
 * annotated setters, and skips unknown keys. Gallery.Builder turns it into a Gallery but leaves
 * out macroId, sortingType and displayPlainInMobile, so values sent in those fields don't reach a
 * Gallery built that way.
 */
package de.drarovio.confluence.plugins.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GalleryRequest {

    @JsonProperty
    private String name;

    @JsonProperty
    private String displayType;

    @JsonProperty
    private String galleryWidth;

    @JsonProperty
    private String galleryHeight;

    @JsonProperty
    private String thumbnailPercentage;

    @JsonProperty
    private String spaceKey;

    @JsonProperty
    private String pageId;

    /**
     * Accepted from JSON, but Gallery.Builder doesn't copy it, so a built Gallery has a null
     * macroId.
     */
    @JsonProperty
    private String macroId;

    /**
     * Only settable through the setter or JSON, since neither constructor takes it;
     * Gallery.Builder doesn't copy it either.
     */
    @JsonProperty
    private String sortingType;

    /**
     * Primitive flags default to false when the JSON omits them, so a missing key and an explicit
     * false can't be told apart.
     */
    @JsonProperty
    private boolean savedFromDraft;

    @JsonProperty
    private boolean showCopyright;

    /**
     * Null when the JSON has no pictures key; Gallery.Builder passes this same list on to the
     * gallery it builds.
     */
    @JsonProperty
    private List<Picture> pictures;

    @JsonProperty
    private String gallerySize;

    /**
     * Has no counterpart in Gallery, so it is lost when this request goes through Gallery.Builder.
     */
    @JsonProperty
    private boolean displayPlainInMobile;

    public GalleryRequest() {
    }

    /**
     * The arguments are assigned unchanged and unchecked; sortingType isn't a parameter and stays
     * null.
     */
    public GalleryRequest(String name, String macroId, String displayType, String galleryWidth, String galleryHeight
            , String thumbnailPercentage, String spaceKey, String pageId, List<Picture> pictures
            , boolean savedFromDraft, boolean showCopyright, String gallerySize, boolean displayPlainInMobile) {
        this.name = name;
        this.macroId = macroId;
        this.displayType = displayType;
        this.galleryWidth = galleryWidth;
        this.galleryHeight = galleryHeight;
        this.thumbnailPercentage = thumbnailPercentage;
        this.spaceKey = spaceKey;
        this.pageId = pageId;
        this.pictures = pictures;
        this.savedFromDraft = savedFromDraft;
        this.showCopyright = showCopyright;
        this.gallerySize = gallerySize;
        this.displayPlainInMobile = displayPlainInMobile;
    }

    public String getName() {
        return name;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getGalleryWidth() {
        return galleryWidth;
    }

    public String getGalleryHeight() {
        return galleryHeight;
    }

    public String getThumbnailPercentage() {
        return thumbnailPercentage;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getPageId() {
        return pageId;
    }

    public String getMacroId() {
        return macroId;
    }

    public String getSortingType() {
        return sortingType;
    }

    public boolean isSavedFromDraft() {
        return savedFromDraft;
    }

    public boolean isShowCopyright() {
        return showCopyright;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public String getGallerySize() {
        return gallerySize;
    }

    public boolean isDisplayPlainInMobile() {
        return displayPlainInMobile;
    }

    @JsonProperty
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty
    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    @JsonProperty
    public void setGalleryWidth(String galleryWidth) {
        this.galleryWidth = galleryWidth;
    }

    @JsonProperty
    public void setGalleryHeight(String galleryHeight) {
        this.galleryHeight = galleryHeight;
    }

    @JsonProperty
    public void setThumbnailPercentage(String thumbnailPercentage) {
        this.thumbnailPercentage = thumbnailPercentage;
    }

    @JsonProperty
    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @JsonProperty
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @JsonProperty
    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }

    @JsonProperty
    public void setSortingType(String sortingType) {
        this.sortingType = sortingType;
    }

    @JsonProperty
    public void setSavedFromDraft(boolean savedFromDraft) {
        this.savedFromDraft = savedFromDraft;
    }

    @JsonProperty
    public void setShowCopyright(boolean showCopyright) {
        this.showCopyright = showCopyright;
    }

    @JsonProperty
    public void setPictures(List<Picture> pictures) {
        // Stores the caller's list without copying, so the caller and this request share it.
        this.pictures = pictures;
    }

    @JsonProperty
    public void setGallerySize(String gallerySize) {
        this.gallerySize = gallerySize;
    }

    @JsonProperty
    public void setDisplayPlainInMobile(boolean displayPlainInMobile) {
        this.displayPlainInMobile = displayPlainInMobile;
    }
}
