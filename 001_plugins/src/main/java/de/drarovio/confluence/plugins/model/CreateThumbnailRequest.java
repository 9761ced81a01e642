/*
 * JSON-bound request pairing a page id with a list of image names; Jackson fills both through the
 * annotated fields or setters, and either stays null when missing from the input.
 */
package de.drarovio.confluence.plugins.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class CreateThumbnailRequest {

    @JsonProperty
    private Long pageId;
    @JsonProperty
    private List<String> imageNameList;

    public Long getPageId() {
        return pageId;
    }

    public List<String> getImageNameList() {
        return imageNameList;
    }

    @JsonProperty
    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    @JsonProperty
    public void setImageNameList(List<String> imageNameList) {
        this.imageNameList = imageNameList;
    }

}
