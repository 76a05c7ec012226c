/*
 * Holds a media files container's url, account, name and key, built by Jackson from a JSON object
 * whose property names match the constructor parameters.
 */
package com.belnovik.media.container;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AzureMediaFilesContainer {
	
	public final String url;
	public final String account;
	public final String name;
	public final String key;
	
    @JsonCreator
    public AzureMediaFilesContainer( @JsonProperty( "url") String url,
                              @JsonProperty( "account") String account,
                              @JsonProperty( "name") String name,
                              @JsonProperty( "key") String key) {
    	this.url = url;
    	this.account = account;
    	this.name = name;
    	this.key = key;
    }
}
