/*
 * Prototype scope gives each actor created through AkkaSpring its own bean and its own template,
 * built on the injected request factory. The reply is sent from the template's callback, not from
 * onReceive, so the actor can take the next message before the response arrives.
 */
package com.belnovik.spring.web.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Status;
import akka.actor.UntypedActor;

import com.belnovik.actor.spring.AkkaSpring;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.AsyncRestTemplate;

/**
 * Runs each {@link RestQuery} and answers its sender with a {@link RestResult}, or with a
 * {@link Status.Failure} holding a {@link RestException}.
 */
@Scope("prototype")
@Component
public class RestAgent extends UntypedActor implements REST {

    private final AsyncRestTemplate template;

    @Autowired
    public RestAgent(final AsyncClientHttpRequestFactory factory) {
        this.template = new AsyncRestTemplate(factory);
    }

    @Override
    public void onReceive(final Object message) {
        if (message instanceof RestQuery) {
            onQuery((RestQuery) message);
        } else {
            unhandled(message);
        }
    }

    private void onQuery(final RestQuery query) {
        // sender() and self() are copied into locals now because the callbacks run later on
        // another thread. By then sender() may name the sender of a different message.
        final ActorRef sender = sender();
        final ActorRef self = self();
        template.exchange(query.request.getUrl(), query.request.getMethod(), query.request, query.responseType)
                .addCallback(
                        response -> sender.tell(new RestResult(query, response), self),
                        t -> sender.tell(new Status.Failure(new RestException(query, t)), self));
    }

    /**
     * Needs AkkaSpring initialized for this system with a context that holds this bean and an
     * AsyncClientHttpRequestFactory.
     */
    public static Props props(final ActorSystem system) {
        return AkkaSpring.get(system).props(RestAgent.class);
    }
}
