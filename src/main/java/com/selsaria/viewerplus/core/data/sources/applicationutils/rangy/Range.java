/*
 * Holds a sync id, a color, a text and a list of range strings, and serializes them to JSON with
 * Jackson. Null fields are left out of the output, and syncId is written under the key id.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.rangy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Range {

    @JsonProperty(value = "id", required = false)
    String syncId;
    String color;
    String text;
    List<String> ranges;

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setRanges(List<String> ranges) {
        this.ranges = ranges;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public List<String> getRanges() {
        return ranges;
    }

    /**
     * Builds a new ObjectMapper on each call and returns null when serialization fails, so callers
     * must handle a null result.
     */
    public String toJsonString() {
        ObjectMapper mapper = new ObjectMapper();
        String res = null;
        try {
            res = mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return res;
    }

}
