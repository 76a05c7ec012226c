/*
 * Lets Akka build actors through a Spring ApplicationContext. get returns the single AkkaSpring of
 * an actor system, and initialize stores the context. props wraps the context and actor class in a
 * SpringActorProducer, which asks the context for a bean of that class whenever Akka needs an
 * instance. props reads the context at the moment it is called, so initialize must run before any
 * props call.
 */
package com.belnovik.actor.spring;

import akka.actor.AbstractExtensionId;
import akka.actor.Actor;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.actor.Extension;
import akka.actor.IndirectActorProducer;
import akka.actor.Props;

import org.springframework.context.ApplicationContext;

/**
 * Akka extension creating actors as Spring beans, so they get their dependencies injected.
 * The caller hands the Spring context in once with {@link #initialize(ApplicationContext)}.
 */
public class AkkaSpring implements Extension {

    /**
     * Akka keeps one extension per actor system for this id, so createExtension runs once per
     * system and every later get returns that same instance.
     */
    private static final AbstractExtensionId<AkkaSpring> ID = new AbstractExtensionId<AkkaSpring>() {
        @Override
        public AkkaSpring createExtension(final ExtendedActorSystem system) {
            return new AkkaSpring();
        }
    };

    /**
     * volatile, so a context set by initialize on one thread is seen by props called on another.
     */
    private volatile ApplicationContext context;

    public static AkkaSpring get(final ActorSystem system) {
        return ID.get(system);
    }

    public void initialize(final ApplicationContext context) {
        this.context = context;
    }

    /**
     * @return Props whose actor instance the Spring context creates
     */
    public Props props(final Class<? extends Actor> actorType) {
        return Props.create(SpringActorProducer.class, context, actorType);
    }

    static final class SpringActorProducer implements IndirectActorProducer {
        private final ApplicationContext context;
        private final Class<? extends Actor> actorType;

        SpringActorProducer(final ApplicationContext context, final Class<? extends Actor> actorType) {
            this.context = context;
            this.actorType = actorType;
        }

        @Override
        public Actor produce() {
            // Akka calls this each time the actor is created or restarted; with a prototype-scoped
            // bean, each call yields a new instance.
            return context.getBean(actorType);
        }

        @Override
        public Class<? extends Actor> actorClass() {
            return actorType;
        }
    }
}
