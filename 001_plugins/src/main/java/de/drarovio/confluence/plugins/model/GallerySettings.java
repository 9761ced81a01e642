/*
 * JSON-mapped holder of three boolean settings flags, each false until it is set or read from
 * input.
 */
package de.drarovio.confluence.plugins.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GallerySettings {

    /**
     * Primitive booleans, so a flag missing from the input reads as false instead of null.
     */
    @JsonProperty
    private boolean isDisplayPlainInMobile;

    @JsonProperty
    private boolean isImagesScaled;

    @JsonProperty
    private boolean isScalingImages;

    public boolean isDisplayPlainInMobile() {
        return isDisplayPlainInMobile;
    }

    public boolean isImagesScaled() {
        return isImagesScaled;
    }

    public boolean isScalingImages() {
        return isScalingImages;
    }

    /**
     * Each setter only assigns its flag; none of them changes or checks the other two.
     */
    @JsonProperty
    public void setDisplayPlainInMobile(boolean isDisplayPlainInMobile) {
        this.isDisplayPlainInMobile = isDisplayPlainInMobile;
    }

    @JsonProperty
    public void setImagesScaled(boolean isImagesScaled) {
        this.isImagesScaled = isImagesScaled;
    }

    @JsonProperty
    public void setScalingImages(boolean isScalingImages) {
        this.isScalingImages = isScalingImages;
    }
}
