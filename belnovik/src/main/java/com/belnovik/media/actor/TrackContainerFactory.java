package com.belnovik.media.actor;

import akka.actor.ActorRef;
import akka.actor.Cancellable;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.media.Media;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.http.client.AsyncClientHttpRequestFactory;
import org.springframework.web.client.AsyncRestTemplate;

import scala.concurrent.duration.Duration;

/**
 * Actor providing safe access to container URL, which can be updated asynchronously.<br>
 * Client must first send {@link com.belnovik.media.Media.Storage.Load} request with container
 * discovery URL. After a {@link com.belnovik.media.Media.Storage.Loaded} response is received,
 * client can start sending {@link #GET} requests.
 */
public abstract class TrackContainerFactory
        extends UntypedActor
        implements Media.Storage {

    //=====================================================================
    // Messages
    //=====================================================================

    /**
     * Message requesting {@link Container} instance.
     */
    public static final String GET = "getContainer";

    /**
     * Message informing that current distribution container has expired.
     */
    public static final String EXPIRED = "containerExpired";

    //=====================================================================
    // Constants
    //=====================================================================

    /**
     * Message triggering distribution container update.
     */
    private static final String UPDATE = "updateContainer";

    /**
     * Delay in hours between distribution container updates.
     */
    private static final int UPDATE_DELAY = 12;

    /**
     * Initial delay in seconds before retrying distribution
     * container update after failure.
     */
    private static final int INITIAL_RETRY_INTERVAL = 5;

    /**
     * Maximum interval in seconds between the container update
     * retries after failures.
     */
    private static final int MAX_RETRY_INTERVAL = 120;

    //=====================================================================
    // Fields
    //=====================================================================

    /**
     * Logger.
     */
    protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * Waiting {@link #GET} senders.
     */
    private final Set<ActorRef> waiters = new HashSet<>();

    /**
     * Current distribution container or null if not available.
     */
    private Container container = null;

    /**
     * Type of the API distribution container response.
     */
    private final Class<?> apiContainerType;

    /**
     * Update scheduler task or null if none.
     */
    private Cancellable containerTask;

    /**
     * Distribution container update URI.
     */
    private String containerUri;

    /**
     * Current interval between the container update retries
     * in seconds.
     */
    private int retryInterval = INITIAL_RETRY_INTERVAL;

    /**
     * {@link AsyncRestTemplate} for requesting the container.
     */
    private final AsyncRestTemplate template;

    //=====================================================================
    // Constructors
    //=====================================================================

    /**
     * Constructs factory.
     *
     * @param factory           {@link AsyncClientHttpRequestFactory} instance
     * @param apiContainerType  media container Class instance
     */
    public TrackContainerFactory(
            final AsyncClientHttpRequestFactory factory,
            final Class<?> apiContainerType) {
        this.template = new AsyncRestTemplate(factory);
        this.apiContainerType = apiContainerType;
    }

    //=====================================================================
    // Instance methods
    //=====================================================================

    /**
     * Schedules an asynchronous periodic task for updating the
     * distribution container configuration.
     *
     * @param initialDelay  delay in seconds before the first update
     */
    private void scheduleContainerUpdate(final int initialDelay) {
        if (containerTask != null) {
            containerTask.cancel();
        }

        container = null;

        containerTask = context().system().scheduler().schedule(
                Duration.create(initialDelay, TimeUnit.SECONDS),
                Duration.create(UPDATE_DELAY, TimeUnit.HOURS),
                getSelf(),
                UPDATE,
                context().dispatcher(),
                self());
    }

    //=====================================================================
    // Akka UntypedActor methods
    //=====================================================================

    @Override
    public void postStop() throws Exception {
        if (containerTask != null) {
            containerTask.cancel();
        }
    }

    @Override
    public void onReceive(final Object msg) throws Exception {
        if (msg instanceof Load) {
            onLoad((Load) msg);
        } else if (UPDATE.equals(msg)) {
            updateContainer();
        } else if (msg instanceof ContainerSuccess) {
            onContainerSuccess((ContainerSuccess) msg);
        } else if (msg instanceof ContainerError) {
            onContainerError((ContainerError) msg);
        } else if (GET.equals(msg)) {
            giveContainer();
        } else if (EXPIRED.equals(msg)) {
            containerExpired();
        } else {
            unhandled(msg);
        }
    }

    private void onLoad(final Load load) {
        if (containerUri != null) {
            throw new IllegalStateException(
                    "Container update URI is set: " + containerUri);
        }

        containerUri = load.uri;
        sender().tell(new Loaded(containerUri, 100), self());

        log.debug("Updated container URI: [{}]", containerUri);

        // Start container update task
        scheduleContainerUpdate(0);
    }

    private void updateContainer() {
        if (containerUri == null) {
            throw new IllegalStateException(
                    "Container update URI is not set.");
        }

        log.debug(
                "Loading media container descriptor from [{}]..",
                containerUri);

        final ActorRef self = self();

        template
                .getForEntity(containerUri, apiContainerType)
                .addCallback(
                        response -> self.tell(
                                new ContainerSuccess(response.getBody()),
                                self),
                        t -> self.tell(new ContainerError(t), self));
    }

    private void onContainerSuccess(final ContainerSuccess success) {
        final Container container = transformApiContainer(success.container);
        this.container = container;

        // Update was successful, reset retry logic
        retryInterval = INITIAL_RETRY_INTERVAL;

        // Notify message waiters
        this.waiters.forEach(w -> w.tell(container, self()));
        this.waiters.clear();
    }

    private void onContainerError(final ContainerError error) {
        log.error(error.cause, "Media container update failed.");
        log.debug("Will retry container update in [{}]sec.", retryInterval);

        scheduleContainerUpdate(retryInterval);

        // Increase retry interval
        retryInterval *= 2;
        if (retryInterval > MAX_RETRY_INTERVAL) {
            retryInterval = MAX_RETRY_INTERVAL;
        }
    }

    private void giveContainer() {
        if (container == null) {
            waiters.add(sender());
        } else {
            sender().tell(container, self());
        }
    }

    private void containerExpired() {
        if (container != null) {
            scheduleContainerUpdate(0);
        }

        // A ContainerSuccess message should always come
        // and notify the waiting actor
        waiters.add(sender());
    }

    /**
     * Transforms the API {@link #apiContainerType} instance into a media
     * distribution container.
     *
     * @param apiContainer  API media distribution container instance
     * @return              {@link Container} instance
     */
    protected abstract Container transformApiContainer(
            final Object apiContainer);

    //=====================================================================
    // Messages
    //=====================================================================

    private final static class ContainerSuccess {
        final Object container;

        private ContainerSuccess(final Object container) {
            this.container = container;
        }
    }

    final static class ContainerError {
        /**
         * Failure cause.
         */
        public final Throwable cause;

        ContainerError(final Throwable cause) {
            this.cause = cause;
        }
    }

    //=====================================================================
    // Classes
    //=====================================================================

    /**
     * Media container description.
     */
    public static class Container {
        /**
         * Media distribution URL.
         */
        public final String url;

        /**
         * Authentication token or null if not set.
         */
        public final String authToken;

        public Container(final String url, final String authToken) {
            this.url = url;
            this.authToken = authToken;
        }
    }
}
