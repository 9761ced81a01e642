/*
 * Jackson fills the four Double fields through the annotated setters when a crop request is read.
 * A key missing from the JSON leaves its field null, so callers must allow for null as well as for
 * numbers.
 */
package de.drarovio.confluence.plugins.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON payload of the region to keep when an image is cropped on the server.
 */
public class CroppedImage {

    /**
     * Not range-checked here: the test crops from x = -40 on a 2000×1500 picture and still gets a
     * 1000×800 result.
     */
    @JsonProperty
    private Double x;

    @JsonProperty
    private Double y;

    @JsonProperty
    private Double width;

    @JsonProperty
    private Double height;

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }

    @JsonProperty
    public void setX(Double x) {
        this.x = x;
    }

    @JsonProperty
    public void setY(Double y) {
        this.y = y;
    }

    @JsonProperty
    public void setWidth(Double width) {
        this.width = width;
    }

    @JsonProperty
    public void setHeight(Double height) {
        this.height = height;
    }
}
