/*
 * Builds the GET for a track with the container's token in the X-Auth-Token header; the
 * TrackDownloader base runs the request on the async client.
 */
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.actor.spring.AkkaSpring;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DefaultTrackDownloader extends TrackDownloader {

    private static final String AUTH_TOKEN_HEADER = "X-Auth-Token";

    @Autowired
    public DefaultTrackDownloader(HttpAsyncClient client) { super(client); }

    @Override
    protected HttpAsyncRequestProducer createLoadRequest(String uri, TrackContainerFactory.Container container) {
        // URI.create throws IllegalArgumentException on a malformed URI, so a bad URI fails before
        // any header is added.
        HttpGet request = new HttpGet(URI.create(uri));
        request.addHeader(AUTH_TOKEN_HEADER, container.authToken);

        // The URI must be absolute, since host, port and scheme are taken from it.
        HttpHost target = URIUtils.extractHost(request.getURI());

        return new BasicAsyncRequestProducer(target, request);
    }

    public static Props props(ActorSystem system) { return AkkaSpring.get(system).props(DefaultTrackDownloader.class); }
}
