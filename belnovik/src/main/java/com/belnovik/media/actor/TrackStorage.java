/*
 * Actor that serves track files from a local directory and fetches missing ones through
 * per-provider downloader children. A Load is handled in one of three ways. It is answered at once
 * from disk (Loaded 0, TrackInfo, Loaded 100, Track), or it waits on a remote existence check when
 * the file is older than the expiration, or its sender joins the observers of a PendingLoad keyed
 * by URI. Downloader replies are fanned out to those observers, and an entry is removed only when
 * its current downloader's Terminated arrives. A not-found error from the primary provider moves
 * the same entry to a secondary downloader when one supports the URI.
 */
package com.belnovik.media.actor;

import akka.actor.ActorContext;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.media.Media;
import com.belnovik.media.actor.track.TrackChecker;
import com.belnovik.media.utils.MediaUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

public class TrackStorage extends UntypedActor implements Media.Storage {
    public static final String MP3_STRIP_PROPERTY = "com.belnovik.media.mp3.strip";
    public static final String EXPIRATION_PROPERTY = "com.belnovik.media.trackExpiration";

    /**
     * Read once at class load and defaults to true. When false, supportsDuration rejects every
     * extension, so every track reports duration 0.
     */
    public static final boolean STRIP =
            Boolean.parseBoolean(System.getProperty(MP3_STRIP_PROPERTY, "true"));

    /**
     * A single shared instance is reused for every unsupported-URI LoadError.
     */
    public static final Exception UNSUPPORTED_URI_EXCEPTION =
            new Exception("Unsupported track URI.");

    /**
     * Passed to SpaceLimiter when a constructor without an explicit limit is used.
     */
    private static final int DEFAULT_SPACE_LIMIT = 4;

    /**
     * Parsed with Scala Duration syntax; the default "6h" gives 21,600,000 ms. A local file whose
     * last-modified time is older than this is rechecked against the remote store before being
     * served.
     */
    private static final long TRACK_EXPIRATION =
        Duration
                .create(System.getProperty(EXPIRATION_PROPERTY, "6h"))
                .toMillis();

    private final LoggingAdapter log = Logging.getLogger(context().system(), this);

    private final File root;
    private final ProviderConfiguration primary;
    private final ProviderConfiguration secondary;
    /**
     * Keyed by the raw load URI. An entry lives from the first Load until its current downloader's
     * Terminated is handled, even after observers have already been told the outcome.
     */
    private final Map<String, PendingLoad> pendingLoads = new HashMap<>();
    /**
     * Keyed by Util.keyOf(uri) rather than the raw URI, and removed when the checker's CheckResult
     * for that key arrives.
     */
    private final Map<String, PendingCheck> pendingChecks = new HashMap<>();

    /**
     * Null when the configuration is absent or declares no container factory.
     */
    private final ActorRef primaryContainerFactory;
    private final ActorRef secondaryContainerFactory;
    /**
     * Only the primary configuration gets a checker. When it is null, expiration checks are off
     * and local hits refresh their last-modified time instead.
     */
    private final ActorRef primaryTrackChecker;
    private final File primaryLogFile;
    private final File secondaryLogFile;
    private final ActorRef limiter;

    public TrackStorage(File root, ProviderConfiguration primary) {
        this(root, DEFAULT_SPACE_LIMIT, primary, null);
    }

    public TrackStorage(File root, ProviderConfiguration primary, ProviderConfiguration secondary) {
        this(root, DEFAULT_SPACE_LIMIT, primary, secondary);
    }

    /**
     * The primary configuration is required and secondary may be null. Children are created in
     * order: limiter, container factories, then the checker, which needs the primary factory.
     */
    public TrackStorage(File root, int limit, ProviderConfiguration primary, ProviderConfiguration secondary) {
        this.root = root;
        this.primary = primary;
        this.secondary = secondary;
        if (this.primary == null) {
            throw new IllegalArgumentException("Primary configuration is not provided.");
        }
        if (!root.exists() && !root.mkdirs()) {
            throw new RuntimeException("Could not create root media directory.");
        }
        log.info("Media root: [{}].", root);

        // Runs before this instance creates any downloader child.
        TrackDownloader.deletePartialFiles(root);
        limiter = context().actorOf(Props.create(SpaceLimiter.class, root, limit), "limiter");

        primaryContainerFactory = configureContainerFactory(primary, context(), self());
        secondaryContainerFactory = configureContainerFactory(secondary, context(), self());
        primaryTrackChecker = configureTrackChecker(primary, context(), primaryContainerFactory);
        // Not-found logs are written beside the root directory, in its parent.
        primaryLogFile = primary.log ? createLogFile(root.getParentFile(), primary) : null;
        if (secondary != null && secondary.log) {
            secondaryLogFile = createLogFile(root.getParentFile(), secondary);
        } else {
            secondaryLogFile = null;
        }
    }

    @Override
    public void onReceive(Object message) {
        if (message instanceof Load) {
            onLoad((Load) message);
        } else if (message instanceof Loaded) {
            onLoaded((Loaded) message);
        } else if (message instanceof AbortLoad) {
            onAbortLoad((AbortLoad) message);
        } else if (message instanceof LoadAborted) {
            onLoadAborted((LoadAborted) message);
        } else if (message instanceof LoadError) {
            onLoadError((LoadError) message);
        } else if (message instanceof TrackInfo) {
            onTrackInfo((TrackInfo) message);
        } else if (message instanceof Media.Track) {
            onTrack((Media.Track) message);
        } else if (message instanceof Terminated) {
            onTerminated((Terminated) message);
        } else if (message instanceof SpaceLimiter.UpdateSpaceLimit) {
            limiter.tell(message, self());
        } else if (message instanceof TrackChecker.CheckResult) {
            onCheckResult((TrackChecker.CheckResult) message);
        } else {
            unhandled(message);
        }
    }

    private void onLoad(Load load) {
        // Guess the extension.
        String ext = Util.extensionOf(load.uri);
        if (ext == null) {
            ext = Util.MP3_EXTENSION;
        }

        File trackFile;
        try {
            trackFile = Util.fileOf(root, load.uri, ext);
        } catch (IllegalArgumentException e) {
            // Raised when the URI cannot be mapped to a file under root; the request ends here
            // with no pending state created.
            sender().tell(new LoadError(e, load.uri), sender());
            return;
        }

        if (trackFile.exists()) {
            // Asked file exists in the local store.
            String key = Util.keyOf(load.uri);
            log.debug("Track [{}] found in local store.", key);

            // Without a checker the file is never treated as expired, and respondTrack touches it,
            // so its age tracks the last use. With a checker, a fresh hit is not touched, so age
            // counts from download or the last successful check.
            if (canCheckForExpired() && expired(trackFile)) {
                // It's time to check with the remote store.
                PendingCheck pending = pendingChecks.get(key);
                if (pending == null) {
                    log.debug("Track [{}] expired, will check remote store.", key);
                    pendingChecks.put(key, pending = new PendingCheck());
                    primaryTrackChecker.tell(new TrackChecker.Check(key), self());
                }
                pending.observers.add(sender());
            } else {
                // Not expired or can't check.
                respondTrack(sender(), load.uri, trackFile, !canCheckForExpired());
            }

            return;
        }

        log.debug("Track [{}] not found in local store.", load.uri);

        // Proceeding with loading the track.
        if (!pendingLoads.containsKey(load.uri)) {
            // If not loading, delegate load to either the primary or secondary.
            ProviderConfiguration configuration = null;
            ActorRef factory = null;
            // Primary wins when both providers support the URI; secondary is consulted only if
            // configured.
            if (primary.supports(load.uri)) {
                configuration = primary;
                factory = primaryContainerFactory;
            } else if (secondary != null && secondary.supports(load.uri)) {
                configuration = secondary;
                factory = secondaryContainerFactory;
            }
            if (configuration == null) {
                sender().tell(new LoadError(UNSUPPORTED_URI_EXCEPTION, load.uri), self());
                return;
            }
            ActorRef loader = configureDownloader(configuration, factory, load.uri);
            // The first requester is told progress 0 immediately, before the downloader reports
            // anything.
            PendingLoad pendingLoad = new PendingLoad(loader, configuration == primary);
            pendingLoad.observers.add(sender());
            pendingLoads.put(load.uri, pendingLoad);
            sender().tell(new Loaded(load.uri, 0), self());
        } else {
            // If the loader is still alive, add a new observer. Otherwise queue the message.
            PendingLoad pendingLoad = pendingLoads.get(load.uri);
            // A sender already observing a live load gets no duplicate reply. If the load is
            // stopping, the sender is queued in postStopObservers and replayed as a fresh Load
            // after the old downloader terminates. Until then its per-key child name stays taken.
            // A cached TrackInfo lets late joiners learn the size at once.
            if (!pendingLoad.isObserver(sender()) || pendingLoad.stopped) {
                pendingLoad.addObserver(sender());
                sender().tell(new Loaded(load.uri, 0), self());
                if (pendingLoad.info != null) {
                    sender().tell(pendingLoad.info, self());
                }
            }
        }
    }

    /**
     * Overridable hook that computes duration from the file itself; respondTrack calls it only
     * when no cached duration exists.
     */
    protected long mediaDuration(String filePath, String ext) {
        return MediaUtil.mediaDuration(filePath, ext, null);
    }

    private boolean canCheckForExpired() {
        return primaryTrackChecker != null;
    }

    private void onTrackInfo(TrackInfo info) {
        PendingLoad load = pendingLoads.get(info.uri);
        if (load == null) {
            log.warning("TrackInfo for non-pending track: [{}].", info.uri);
            return;
        }
        // Cached so observers that join later receive it together with their first Loaded.
        load.info = info;
        load.observers.forEach(o -> o.tell(info, self()));
    }

    /**
     * Container factories answer the Load sent at startup with a Loaded; those replies are dropped
     * here. Every other Loaded is a progress update forwarded to all observers of the URI.
     */
    private void onLoaded(Loaded loaded) {
        if (sender().equals(primaryContainerFactory) ||
                sender().equals(secondaryContainerFactory)) {
            // Ignore the response from container factories.
            log.debug("Container factory [{}] configured: [{}]", sender(), loaded.uri);
            return;
        }
        if (!pendingLoads.containsKey(loaded.uri)) {
            log.warning("Loaded [{}] for non-pending track: [{}].", loaded.progress, loaded.uri);
            return;
        }
        for (ActorRef observer : pendingLoads.get(loaded.uri).observers) {
            observer.tell(loaded, self());
        }
    }

    private void onAbortLoad(AbortLoad abort) {
        // Removing observer from the pending check queue, if present; checks are kept by track key.
        String key;
        // When no key can be derived, the raw URI is used as the lookup key for pending checks.
        try {
            key = Util.keyOf(abort.uri);
        } catch (IllegalArgumentException e) {
            key = abort.uri;
        }
        if (pendingChecks.containsKey(key)) {
            pendingChecks.get(key).observers.remove(sender());
        }

        if (!pendingLoads.containsKey(abort.uri)) {
            log.warning("AbortLoad for non-pending track: [{}].", abort.uri);
            return;
        }

        PendingLoad pending = pendingLoads.get(abort.uri);

        if (!pending.observers.contains(sender())) {
            log.warning("AbortLoad from non-observer [{}] for track: [{}].", sender(), abort.uri);
            return;
        }

        // Example: with observers {A, B}, an abort from A removes A and answers it at once while B
        // keeps the download. With only {A}, the downloader is asked to abort, and A stays as the
        // sole observer so onLoadAborted can deliver the downloader's reply to it.
        if (pending.observers.size() != 1) {
            pending.observers.remove(sender());
            // If more than one observer is present, respond with instant LoadAborted.
            sender().tell(new LoadAborted(abort.uri), self());
        } else {
            // Otherwise forward AbortLoad to the downloader.
            pending.loader().tell(abort, self());
            // Marked stopped so Loads arriving before termination queue in postStopObservers.
            pending.stopped = true;
        }
    }

    /**
     * Accepted only while exactly one observer remains, matching the single-observer abort path;
     * anything else is treated as a broken invariant.
     */
    private void onLoadAborted(LoadAborted aborted) {
        if (!pendingLoads.containsKey(aborted.uri)) {
            throw new IllegalStateException("LoadAborted for non-pending load: " + aborted.uri);
        }

        PendingLoad pending = pendingLoads.get(aborted.uri);
        if (pending.observers.size() != 1) {
            throw new IllegalStateException("Expected a single observer in pending load: " + aborted.uri);
        }
        ActorRef observer = pending.observers.iterator().next();
        pending.observers.remove(observer);
        observer.tell(aborted, self());
        pending.stopped = true;
        // Stopping the downloader leads to Terminated, which removes the entry and replays queued
        // Loads.
        context().stop(pending.loader());
    }

    private void onLoadError(LoadError error) {
        if (!pendingLoads.containsKey(error.uri)) {
            throw new IllegalStateException("LoadError for non-pending load: " + error.uri, error.cause);
        }

        PendingLoad pending = pendingLoads.get(error.uri);

        // Only a not-found from the primary can lead to fallback. Other errors, and a not-found
        // from the secondary, end the load for everyone.
        if (TrackDownloader.HttpNotFoundException.SINGLETON.equals(error.cause)) {
            if (pending.primary) {
                if (primary.log) {
                    logNotFoundTrack(error.uri, primaryLogFile);
                }
                // Fallback is skipped when the load is already stopping. The primary downloader is
                // stopped and the entry switches to the secondary with the same observers. The old
                // downloader's later Terminated no longer matches pending.loader() and is ignored.
                if (secondary != null && secondary.supports(error.uri) && !pending.stopped) {

                    context().stop(pending.loader());
                    pending.loader(
                            configureDownloader(
                                    secondary,
                                    secondaryContainerFactory,
                                    error.uri));
                    return;
                }
            } else if (secondary.log) {
                logNotFoundTrack(error.uri, secondaryLogFile);
            }
        }

        // Each observer receives the error followed by LoadAborted.
        LoadAborted aborted = new LoadAborted(error.uri);
        for (ActorRef observer : pending.observers) {
            observer.tell(error, self());
            observer.tell(aborted, self());
        }

        pending.observers.clear();
        pending.stopped = true;
        context().stop(pending.loader());
    }

    /**
     * Looked up by track.key, so the key carried by the track must equal the URI used in the Load.
     */
    private void onTrack(Media.Track track) {
        if (!pendingLoads.containsKey(track.key)) {
            throw new IllegalStateException("Track for non-pending load: " + track.uri);
        }

        PendingLoad pending = pendingLoads.get(track.key);
        for (ActorRef observer : pending.observers) {
            observer.tell(track, self());
        }
        pending.observers.clear();
        pending.stopped = true;
        context().stop(pending.loader());
    }

    /**
     * Scans every entry because, after fallback, a stopped primary downloader still matches
     * isLoader. Only the current loader's termination removes the entry. Each queued
     * postStopObserver is then re-sent a Load with itself as sender, so it is handled as a
     * brand-new request.
     */
    private void onTerminated(Terminated terminated) {
        String trackId = null;
        PendingLoad pending = null;

        for (Map.Entry<String, PendingLoad> entry : pendingLoads.entrySet()) {
            if (entry.getValue().isLoader(terminated.actor())) {
                trackId = entry.getKey();
                pending = entry.getValue();
                break;
            }
        }

        if (pending == null) {
            throw new IllegalStateException("Terminated for non-pending load.");
        }

        if (pending.loader().equals(terminated.actor())) {
            pendingLoads.remove(trackId);
            Load load = new Load(trackId);
            pending.postStopObservers.forEach(o -> self().tell(load, o));
        }
    }

    /**
     * On failure the local file is served without refreshing its age. When found, it is served and
     * touched, restarting the expiration window. When not found, the file is backdated and each
     * waiting observer gets not-found.
     */
    private void onCheckResult(TrackChecker.CheckResult result) {
        PendingCheck pending = pendingChecks.remove(result.uri);
        if (pending == null) {
            log.warning("Result for non pending check: {}", result.uri);
            return;
        }
        if (result.failure != null) {
            log.warning("Failed to check for track {}: {}", result.uri, result.failure.getMessage());
            // Passing a null file makes respondTrack re-resolve the path and report an error if
            // the file vanished during the check.
            respondTrack(pending.observers, result.uri, null, false);
        } else if (result.found) {
            log.debug("Track [{}] is still in remote store.", result.uri);
            respondTrack(pending.observers, result.uri, null, true);
        } else {
            log.debug("Track [{}] is deleted from remote store.", result.uri);
            File trackFile = Util.fileOf(root, result.uri, Util.extensionOf(result.uri));
            // Backdating by a year keeps the file expired, so any later Load rechecks the remote
            // store instead of serving it.
            if (!trackFile.setLastModified(oldDate())) {
                log.warning("Failed to update 'last modified' property of: [{}]", trackFile.getPath());
            }
            LoadError error = new LoadError(TrackDownloader.HttpNotFoundException.SINGLETON, result.uri);
            LoadAborted aborted = new LoadAborted(result.uri);
            pending.observers.forEach(l -> {
                l.tell(error, self());
                l.tell(aborted, self());
            });
        }
    }

    private void respondTrack(ActorRef loader, String uri, File trackFile, boolean touch) {
        respondTrack(Collections.singletonList(loader), uri, trackFile, touch);
    }

    /**
     * Each loader gets the same four messages in order: Loaded 0, TrackInfo with the file length,
     * Loaded 100, then Track.
     */
    private void respondTrack(Collection<ActorRef> loaders, String uri, File trackFile, boolean touch) {
        String ext = Util.extensionOf(uri);
        if (ext == null) {
            ext = Util.MP3_EXTENSION;
        }

        // A null file means the caller did not stat it. If it has disappeared since, each loader
        // gets LoadError and then LoadAborted instead of a track.
        if (trackFile == null) {
            trackFile = Util.fileOf(root, uri, ext);

            if (!trackFile.exists()) {
                LoadError error = new LoadError(
                        new Exception("file unexpectedly deleted"), uri);
                LoadAborted aborted = new LoadAborted(uri);
                loaders.forEach(l -> {
                    l.tell(error, self());
                    l.tell(aborted, self());
                });
                return;
            }
        }

        String key = Util.keyOf(uri);
        long duration = 0;
        // Durations are cached per key under root. A cached value of 0 or less counts as missing,
        // so it is recomputed and saved.
        if (supportsDuration(ext)) {
            duration = MediaUtil.loadMediaDuration(root.getPath(), key);
            if (duration <= 0) {
                duration = mediaDuration(trackFile.getPath(), ext);
                MediaUtil.saveMediaDuration(root.getPath(), key, duration);
            }
        }

        if (touch && !trackFile.setLastModified(System.currentTimeMillis())) {
            log.warning("Failed to update 'last modified' property of: [{}]", trackFile.getPath());
        }

        long length = trackFile.length();
        Media.Track track = new Media.Track(uri, uri, duration);
        Loaded loaded = new Loaded(uri, 0);
        TrackInfo info = new TrackInfo(uri, length);
        Loaded fullLoaded = new Loaded(uri, 100);

        loaders.forEach(l -> {
            l.tell(loaded, self());
            l.tell(info, self());
            l.tell(fullLoaded, self());
            l.tell(track, self());
        });
    }

    private ActorRef configureDownloader(ProviderConfiguration config, ActorRef factory, String uri) {
        // The child name embeds the provider name and the track key, so each provider runs at most
        // one live downloader per key. Watching it routes its termination to onTerminated.
        String name = config.name.toLowerCase() + "-downloader-" + Util.keyOf(uri);
        ActorRef downloader = context().actorOf(config.downloader, name);
        downloader.tell(new TrackDownloader.Download(uri, root.getPath(), factory), self());
        context().watch(downloader);
        return downloader;
    }

    /**
     * Appends one URI per line; write failures are logged and otherwise ignored.
     */
    private void logNotFoundTrack(String uri, File logFile) {
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(uri + '\n');
        } catch (IOException e) {
            log.warning("Failed to log not found track: " + uri, e);
        }
    }

    private static boolean expired(File file) {
        return (System.currentTimeMillis() - file.lastModified()) > TRACK_EXPIRATION;
    }

    private static long oldDate() {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365);
    }

    /**
     * Returns null when there is no configuration or no factory. The factory is sent a Load for
     * its container URI with the storage as sender, and onLoaded discards its Loaded reply.
     */
    private static ActorRef configureContainerFactory(ProviderConfiguration configuration, ActorContext ctx, ActorRef storage) {
        if (configuration == null) {
            return null;
        }

        if (configuration.containerFactory == null) {
            return null;
        }

        String name = configuration.name.toLowerCase() + "-factory";
        ActorRef factory = ctx.actorOf(configuration.containerFactory, name);
        factory.tell(new Load(configuration.containerUri), storage);
        return factory;
    }

    private static ActorRef configureTrackChecker(ProviderConfiguration configuration, ActorContext ctx, ActorRef factory) {
        if (configuration == null) {
            return null;
        }

        if (configuration.checker == null) {
            return null;
        }

        String name = configuration.name.toLowerCase() + "-checker";
        ActorRef checker = ctx.actorOf(configuration.checker, name);
        // The checker's Load arrives with the primary container factory as its sender.
        checker.tell(new Load("container-factory"), factory);
        return checker;
    }

    private static File createLogFile(File root, ProviderConfiguration config) {
        File logFile = new File(root, config.name.toLowerCase() + "_not_found");
        try {
            // An existing file is left in place, so entries keep accumulating across restarts;
            // only an IOException aborts construction.
            logFile.createNewFile();
            return logFile;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create log file: " + logFile);
        }
    }

    /**
     * True only for MP3 or AAC extensions, compared case-insensitively, and only while STRIP is
     * on.
     */
    private static boolean supportsDuration(String ext) {
        if (!STRIP) {
            return false;
        }
        if (ext.equalsIgnoreCase(Util.MP3_EXTENSION)) {
            return true;
        }
        return ext.equalsIgnoreCase(Util.AAC_EXTENSION);
    }

    /**
     * Tracks one download: its current downloader, the observers to notify, and requesters who
     * arrived after it was stopped. The primary flag selects which loader field is current.
     */
    static final class PendingLoad {
        final ActorRef primaryLoader;
        ActorRef secondaryLoader;
        boolean primary;

        /**
         * Receive progress and the outcome of the running downloader.
         */
        final Set<ActorRef> observers = new HashSet<>();
        boolean stopped;
        /**
         * Requesters that arrived while stopping; onTerminated replays their Load once the current
         * downloader has terminated.
         */
        final Set<ActorRef> postStopObservers = new HashSet<>();
        TrackInfo info;

        PendingLoad(ActorRef loader, boolean primary) {
            this.primary = primary;
            if (primary) {
                primaryLoader = loader;
            } else {
                primaryLoader = null;
                secondaryLoader = loader;
            }
        }

        void addObserver(ActorRef actor) {
            if (stopped) {
                postStopObservers.add(actor);
            } else {
                observers.add(actor);
            }
        }

        boolean isObserver(ActorRef actor) {
            return observers.contains(actor) || postStopObservers.contains(actor);
        }

        ActorRef loader() {
            return primary ? primaryLoader : secondaryLoader;
        }

        boolean isLoader(ActorRef loader) {
            return loader.equals(primaryLoader) || loader.equals(secondaryLoader);
        }

        /**
         * Switches from the primary to the secondary downloader; allowed only once, while the
         * primary is current.
         */
        void loader(ActorRef loader) {
            if (!primary) {
                throw new IllegalStateException("Loaders already set, can't add loader: " + loader);
            }
            secondaryLoader = loader;
            primary = false;
        }
    }

    /**
     * Requesters waiting on one remote existence check for an expired local file.
     */
    static final class PendingCheck {
        final Set<ActorRef> observers = new HashSet<>();
    }
}
