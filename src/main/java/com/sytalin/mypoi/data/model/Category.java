package com.sytalin.mypoi.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A category of the data server (JSON, filled by Jackson): its fileId is the path the server lists
 * its files under, its name the text of the spinner row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {

    private String fileId;
    @JsonProperty
    private String name;

    public String getFileId() {
        return fileId;
    }

    /**
     * The spinner shows this text. It is null when the server sent no name.
     */
    @Override
    public String toString() {
        return name;
    }
}
