package de.drarovio.confluence.plugins.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON payload and answer of the reference message setting.
 */
public class UpdateReferenceConfigRequest {

    @JsonProperty
    private String referenceMessage;

    public String getReferenceMessage() {
        return referenceMessage;
    }

    @JsonProperty
    public void setReferenceMessage(String referenceMessage) {
        this.referenceMessage = referenceMessage;
    }
}
