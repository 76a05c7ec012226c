/*
 * Holds a media container's url and auth token, built by Jackson from a JSON object with url and
 * authToken properties.
 */
package com.belnovik.media.container;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CloudFilesMediaContainer {

    public final String url;
    public final String authToken;

    @JsonCreator
    public CloudFilesMediaContainer(@JsonProperty("url") String url,
                                    @JsonProperty("authToken") String authToken) {
        this.url = url;
        this.authToken = authToken;
    }

}
