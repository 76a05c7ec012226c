/*
 * Prototype Spring bean that sets up the TrackContainerFactory base to expect
 * AzureMediaFilesContainer API objects and turns each one into an AzureContainer. That container
 * carries the URL, key, account and container name that AzureTrackDownloader needs to sign its
 * requests.
 */
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.media.container.AzureMediaFilesContainer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class AzureTrackContainerFactory extends TrackContainerFactory {

    @Autowired
    public AzureTrackContainerFactory(AsyncClientHttpRequestFactory factory) {
        super(factory, AzureMediaFilesContainer.class);
    }

    @Override
    protected Container transformApiContainer(Object apiContainer) {
        // A null argument fails the instanceof test and then throws NullPointerException from
        // getClass().
        if (!(apiContainer instanceof AzureMediaFilesContainer)) {
            throw new IllegalArgumentException("Unexpected container type: " + apiContainer.getClass());
        }

        return new AzureContainer((AzureMediaFilesContainer) apiContainer);
    }

    /**
     * account and name are the extra values the Azure signature needs on top of the base URL and
     * key.
     */
    static final class AzureContainer extends Container {

        public final String account;
        public final String name;

        public AzureContainer(AzureMediaFilesContainer container) {
            // Copies the API object's fields as they are, with no checks.
            this(container.url, container.key, container.account, container.name);
        }

        public AzureContainer(String url, String key, String account, String name) {
            super(url, key);
            this.account = account;
            this.name = name;
        }
    }

    public static Props props(ActorSystem system) { return AkkaSpring.get(system).props(AzureTrackContainerFactory.class); }
}
