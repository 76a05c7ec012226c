/*
 * Downloader actor that fetches a track with a plain HTTP GET through an injected asynchronous
 * HTTP client; the container argument is not used.
 */
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.actor.spring.AkkaSpring;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each actor created from props its own Spring-built instance.
 */
@Scope("prototype")
@Component
public class WebTrackDownloader extends TrackDownloader {

    @Autowired
    public WebTrackDownloader(HttpAsyncClient client) {
        super(client);
    }

    @Override
    protected HttpAsyncRequestProducer createLoadRequest(String uri, TrackContainerFactory.Container container)
            throws Exception {
        // The target host is taken from the URI itself. Any failure, unchecked ones included, is
        // rethrown as a checked Exception that keeps the message and cause.
        try {
            HttpGet request = new HttpGet(uri);
            return new BasicAsyncRequestProducer(URIUtils.extractHost(request.getURI()), request);
        } catch (Throwable t) {
            throw new Exception(t.getMessage(), t);
        }
    }

    public static Props props(ActorSystem system) {
        return AkkaSpring.get(system).props(WebTrackDownloader.class);
    }
}
