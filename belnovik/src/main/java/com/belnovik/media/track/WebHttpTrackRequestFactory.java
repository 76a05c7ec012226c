/*
 * Builds a bare HTTP/1.0 GET for the URI and ignores the container; through the inherited
 * no-argument constructor it has no handler and stores files unencrypted.
 */
package com.belnovik.media.track;

import com.belnovik.media.actor.TrackContainerFactory;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

public class WebHttpTrackRequestFactory extends HttpTrackRequestFactory {

    @Override
    public HttpRequest request(final String uri, final TrackContainerFactory.Container container) {
        return new DefaultFullHttpRequest(HttpVersion.HTTP_1_0, HttpMethod.GET, uri);
    }
}
