/*
 * Serializable, JSON-mapped description of one image gallery: its display settings, the space,
 * page and macro id it belongs to, and its pictures. Jackson reads it with unknown properties
 * ignored, so extra JSON keys don't fail deserialization. An instance is made in one of three
 * ways: the no-arg constructor plus setters, the full constructor, or the nested Builder, which
 * copies fields from a GalleryRequest. Sizes and the thumbnail percentage are kept as strings, and
 * none of the fields is validated here.
 */
package de.drarovio.confluence.plugins.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Gallery implements Serializable {

    /**
     * Pinned at 1 so serialized galleries stay readable after compatible class changes; changing
     * it makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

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

    @JsonProperty
    private String macroId;

    @JsonProperty
    private String sortingType;

    /**
     * Primitive flag, so it is false whenever the JSON omits it or the no-arg constructor is used.
     */
    @JsonProperty
    private boolean savedFromDraft;

    @JsonProperty
    private boolean showCopyright;

    /**
     * The list is stored by reference in both the constructor and the setter, so later changes to
     * the caller's list show up here.
     */
    @JsonProperty
    private List<Picture> pictures;

    @JsonProperty
    private String gallerySize;

    public Gallery() {

    }

    /**
     * The parameter order differs from the field order (macroId comes second), and sortingType
     * isn't a parameter, so it stays null until setSortingType is called.
     */
    public Gallery(String name, String macroId, String displayType, String galleryWidth, String galleryHeight, String thumbnailPercentage
            , String spaceKey, String pageId, List<Picture> pictures, boolean savedFromDraft, boolean showCopyright, String gallerySize) {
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
        this.pictures = pictures;
    }

    @JsonProperty
    public void setGallerySize(String gallerySize) {
        this.gallerySize = gallerySize;
    }

    /**
     * Builds a Gallery from a GalleryRequest. build copies every field except macroId and
     * sortingType, which stay null, and drops the request's displayPlainInMobile flag because
     * Gallery has no such field.
     */
    public static class Builder {
        private GalleryRequest galleryRequest;

        /**
         * The request is only kept here; nothing is read from it until build is called, so changes
         * made to it before then are picked up.
         */
        public Builder(GalleryRequest galleryRequest) {
            this.galleryRequest = galleryRequest;
        }

        /**
         * Each call returns a new Gallery, but the string values and the pictures list are taken
         * from the request as they are.
         */
        public Gallery build() {
            Gallery gallery = new Gallery();
            gallery.setName(galleryRequest.getName());
            gallery.setDisplayType(galleryRequest.getDisplayType());
            gallery.setGalleryWidth(galleryRequest.getGalleryWidth());
            gallery.setGalleryHeight(galleryRequest.getGalleryHeight());
            gallery.setThumbnailPercentage(galleryRequest.getThumbnailPercentage());
            gallery.setSpaceKey(galleryRequest.getSpaceKey());
            gallery.setPageId(galleryRequest.getPageId());
            // The request's pictures list itself is handed over, so the built gallery and the
            // request share one list.
            gallery.setPictures(galleryRequest.getPictures());
            gallery.setSavedFromDraft(galleryRequest.isSavedFromDraft());
            gallery.setShowCopyright(galleryRequest.isShowCopyright());
            gallery.setGallerySize(galleryRequest.getGallerySize());
            return gallery;
        }
    }

}
