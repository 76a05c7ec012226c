/*
 * Builds authenticated HTTP/1.1 GET requests for track downloads and copies the container's auth
 * token into an X-Auth-Token header. The handler and encryption key are passed to the base class,
 * which uses them for the channel handler and to choose the response consumer.
 */
package com.belnovik.media.track;

import com.belnovik.media.actor.TrackContainerFactory;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

public class DefaultHttpTrackRequestFactory extends HttpTrackRequestFactory {

    private static final String AUTH_TOKEN_HEADER = "X-Auth-Token";

    /**
     * With no arguments both the handler and the key are null, so downloads are written to disk
     * unencrypted.
     */
    public DefaultHttpTrackRequestFactory() {
        this(null, null);
    }

    public DefaultHttpTrackRequestFactory(final ChannelHandlerAdapter handler, final String encryptionKey) {
        super(handler, encryptionKey);
    }

    @Override
    public HttpRequest request(final String uri, final TrackContainerFactory.Container container) {
        final HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
        request.headers().set(AUTH_TOKEN_HEADER, container.authToken);
        return request;
    }
}
