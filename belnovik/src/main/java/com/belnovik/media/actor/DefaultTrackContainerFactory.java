/*
 * Prototype Spring bean that sets up the TrackContainerFactory base for CloudFilesMediaContainer
 * API objects. It reduces each one to a plain Container with its URL and auth token, which
 * DefaultTrackDownloader later sends as a header.
 */
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.media.container.CloudFilesMediaContainer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DefaultTrackContainerFactory extends TrackContainerFactory {

    @Autowired
    public DefaultTrackContainerFactory(AsyncClientHttpRequestFactory factory) {
        super(factory, CloudFilesMediaContainer.class);
    }

    @Override
    protected Container transformApiContainer(Object apiContainer) {
        // A null argument fails the instanceof test and then throws NullPointerException from
        // getClass().
        if (!(apiContainer instanceof CloudFilesMediaContainer)) {
            throw new IllegalArgumentException("Unexpected container type: " + apiContainer.getClass());
        }
        CloudFilesMediaContainer api = (CloudFilesMediaContainer) apiContainer;

        return new Container(api.url, api.authToken);
    }

    public static Props props(ActorSystem system) { return AkkaSpring.get(system).props(DefaultTrackContainerFactory.class); }
}
