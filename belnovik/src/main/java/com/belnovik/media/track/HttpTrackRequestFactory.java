/*
 * Base for track-download request factories: a subclass builds the HTTP request for a URI and
 * container, while this class holds an optional channel handler and an optional encryption key,
 * both fixed at construction. The key decides how the response body is stored, so a factory built
 * with a key writes encrypted files that later need the same key to read.
 */
package com.belnovik.media.track;

import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.Media;
import com.belnovik.media.actor.NettyTrackDownloader;
import com.belnovik.media.actor.TrackContainerFactory;
import com.belnovik.media.actor.TrackDownloader;
import com.belnovik.media.utils.CryptoUtil;

import io.netty.channel.ChannelHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;

public abstract class HttpTrackRequestFactory {

    private final ChannelHandlerAdapter handler;
    private final String encryptionKey;

    public HttpTrackRequestFactory() {
        this(null, null);
    }

    public HttpTrackRequestFactory(final ChannelHandlerAdapter handler, final String encryptionKey) {
        this.handler = handler;
        this.encryptionKey = encryptionKey;
    }

    public abstract HttpRequest request(final String uri, final TrackContainerFactory.Container container) throws Exception;

    /**
     * Returns null when the factory was built without a handler.
     */
    public ChannelHandlerAdapter handlers() { return handler; }

    /**
     * A null key gives the plain consumer. Any other key gives EncryptedConsumer, which writes the
     * body through an AES stream derived from that string.
     */
    public HttpClient.ResponseConsumer<Media.Track> consumer(final TrackDownloader.LoadHandle handle) {
        return encryptionKey == null
                ? new NettyTrackDownloader.LoadResponseConsumer(handle)
                : new CryptoUtil.EncryptedConsumer(handle, encryptionKey);
    }
}
