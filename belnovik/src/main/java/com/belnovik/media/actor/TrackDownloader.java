package com.belnovik.media.actor;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.media.Media;
import com.belnovik.media.utils.MediaUtil;
import com.belnovik.media.utils.Memory;
import com.belnovik.streaming.codec.mp3.Mp3Frame;
import com.belnovik.streaming.codec.mp3.Mp3FrameDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.client.methods.AsyncByteConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Asynchronous media file downloader.<br>
 * File loading progress can be aborted with {@link com.belnovik.media.Media.Storage.AbortLoad} message.
 */
public abstract class TrackDownloader
        extends UntypedActor
        implements Media.Storage {

    //=====================================================================
    // Constants
    //=====================================================================

    /**
     * Logger.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(TrackDownloader.class);

    /**
     * Supported MP3 mime types.
     */
    public final static Set<String> MP3_CONTENT_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "audio/mpeg",
                    "audio/x-mpeg",
                    "audio/mp3",
                    "audio/x-mp3",
                    "audio/mpeg3",
                    "audio/x-mpeg-3",
                    "audio/mpg",
                    "audio/x-mpg",
                    "audio/x-mpegaudio")));

    /**
     * Set of accepted audio mimetypes.
     */
    public final static Set<String> ACCEPT_CONTENT_TYPES;

    /**
     * Binary content type.
     */
    public final static String APPLICATION_OCTET_STREAM = "application/octet-stream";

    /**
     * MP3 file extension.
     */
    private final static String MP3_EXTENSION = ".mp3";

    /**
     * Download partial file extension.
     */
    private final static String PART_FILE_EXTENSION = ".part";

    /**
     * Builds the set of accepted content types.
     */
    static {
        Set<String> acceptTypes = new HashSet<>(Arrays.asList(

                // Waveform Audio File Format
                "audio/vnd.wave",
                "audio/wav",
                "audio/wave",
                "audio/x-wav",

                // OGG Vorbis
                "audio/ogg",
                "application/ogg",
                "video/ogg",

                // Advanced Audio Coding
                "audio/aac",
                "audio/aacp",
                "audio/x-aac",
                "audio/3gpp",
                "audio/3gpp2",
                "audio/mp4",
                "audio/mp4a-latm",
                "audio/mpeg4-generic",
                "video/mp4",

                // Video formats, mainly audio supports
                "video/mkv",
                "video/avi",
                "video/mpeg",
                "video/x-msvideo",
                "video/mpg",
                "video/x-mpg",
                "video/x-matroska",

                // A really last resort
                APPLICATION_OCTET_STREAM
        ));

        acceptTypes.addAll(MP3_CONTENT_TYPES);
        ACCEPT_CONTENT_TYPES = Collections.unmodifiableSet(acceptTypes);
    }

    /**
     * Minimum download transfer rate.
     */
    private final static int MIN_TRANSFER_RATE_KB_SEC = 25;

    /**
     * Total number of download attempts for a single file.<br>
     */
    private final static int LOAD_ATTEMPTS = 3;

    /**
     * Longest wait in milliseconds between the retries.
     */
    private final static int MAX_RETRY_DELAY = 2000;

    /**
     * Message triggering a download retry.
     */
    private final static String RETRY = "retry";

    //=====================================================================
    // Fields
    //=====================================================================

    /**
     * Logger.
     */
    private final LoggingAdapter log = Logging.getLogger(context().system(), this);

    /**
     * HTTP client.
     */
    private final HttpAsyncClient client;

    /**
     * Track load handle.
     */
    private LoadHandle handle;

    /**
     * Track load callback.
     */
    private LoadCallback callback;

    /**
     * Media distribution container descriptor
     * from the last download attempt.
     */
    private TrackContainerFactory.Container lastContainer;

    /**
     * Download task or null if none.
     */
    private Future<Media.Track> loadFuture;

    /**
     * Number of unsuccessful download attempts.
     */
    private int attempts;

    /**
     * Delay between the download attempts
     * after a failure in milliseconds.
     */
    private int retryDelay = 500;

    /**
     * True if client has aborted the load, false otherwise.
     */
    private boolean aborted;

    //=====================================================================
    // Constructors
    //=====================================================================

    /**
     * Constructs downloader.
     *
     * @param client    {@link HttpAsyncClient} instance.
     */
    public TrackDownloader(final HttpAsyncClient client) {
        this.client = client;
    }

    //=====================================================================
    // Akka UntypedActor methods
    //=====================================================================

    @Override
    public void postStop() throws Exception {

        // Cancel a running download unless it was already aborted
        if (handle != null && !aborted) {
            if (loadFuture == null || loadFuture.isDone() || loadFuture.isCancelled()) {
                return;
            }

            abort();
        }
    }

    @Override
    public void onReceive(final Object msg) throws Exception {
        if (msg instanceof Download) {
            onDownload((Download) msg);
        } else if (msg instanceof TrackContainerFactory.Container) {
            download((TrackContainerFactory.Container) msg);
        } else if (msg instanceof DownloadFailed) {
            onDownloadFailed((DownloadFailed) msg);
        } else if (RETRY.equals(msg)) {
            download(lastContainer);
        } else if (msg instanceof AbortLoad) {
            abort();
        } else {
            unhandled(msg);
        }
    }

    private void onDownload(final Download download) {
        if (handle != null) {
            throw new IllegalStateException("downloading");
        }

        this.handle = new LoadHandle(
                log,
                download,
                sender(),
                self());

        this.callback = new LoadCallback(handle);

        if (download.containerFactory == null) {

            // Immediately download the file
            download(null);
        } else {
            // Request media distribution container to be used
            download.containerFactory.tell(
                    TrackContainerFactory.GET,
                    self());
        }
    }

    /**
     * Downloads file from remote host using the optional media container.
     *
     * @param container optional media container descriptor or null if not used
     */
    private void download(final TrackContainerFactory.Container container) {
        if (aborted) {

            // A retry or a new container after an abort that found the last
            // attempt done: the cancel did not reach the parent, so notify it here
            if (loadFuture != null) {
                handle.parent.tell(
                        new LoadAborted(handle.download.trackId),
                        self());
            }
            return;
        }

        // Download URL
        String url = handle.download.trackId;

        if (container != null) {
            url = container.url + '/' + handle.download.trackId + MP3_EXTENSION;
        }

        try {
            final HttpAsyncRequestProducer loadRequest = createLoadRequest(url, container);
            loadFuture = client.execute(
                    loadRequest,
                    createLoadResponse(handle),
                    callback);
        } catch (final Exception e) {

            // Notify self
            onDownloadFailed(new DownloadFailed(e));
        }

        lastContainer = container;
    }

    private void abort() {
        if (loadFuture != null) {
            loadFuture.cancel(true);
        } else {

            // Client has requested the file loading to be aborted
            // but it never started.
            // Notify parent immediately
            handle.parent.tell(
                    new LoadAborted(handle.download.trackId),
                    self());
        }

        aborted = true;
    }

    private void onDownloadFailed(final DownloadFailed failed) {
        attempts++;

        handle.log.error("Track load failed: [{}]", failed.failure.getMessage());
        handle.log.debug("Load attempts so far: [{}].", attempts);

        // If not max number reached schedule a retry
        if (attempts < LOAD_ATTEMPTS) {
            final FiniteDuration delay = Duration.create(retryDelay, TimeUnit.MILLISECONDS);

            // Schedule a retry and notify self when it is time to go
            context().system().scheduler().scheduleOnce(
                    delay, self(), RETRY, context().dispatcher(), null);

            // Calculate next retry duration
            retryDelay *= 2;
            if (retryDelay > MAX_RETRY_DELAY) {
                retryDelay = MAX_RETRY_DELAY;
            }
        } else {

            // Report error to parent. Note that we will not send any AbortLoad message
            // to parent as there might be other loader actors waiting in case of a race condition
            handle.parent.tell(
                    new LoadError(failed.failure, handle.download.trackId),
                    handle.loader);
        }
    }

    /**
     * Factory method for track download request.
     *
     * @param url           download URL
     * @param container     optional media distribution container or null if not used
     * @return              {@link HttpAsyncRequestProducer} for track download
     * @throws Exception    if request could not be created
     */
    protected abstract HttpAsyncRequestProducer createLoadRequest(
            final String url,
            final TrackContainerFactory.Container container) throws Exception;

    /**
     * Creates track download {@link LoadResponseConsumer} instance.
     */
    protected LoadResponseConsumer createLoadResponse(final LoadHandle handle) {
        return new LoadResponseConsumer(handle);
    }

    //=====================================================================
    // Classes
    //=====================================================================

    /**
     * Container for a MP3 file download handle.
     */
    public static class LoadHandle {
        final LoggingAdapter log;
        final Download download;
        final ActorRef parent;
        final ActorRef loader;
        final File target;
        final File partial;

        LoadHandle(
                final LoggingAdapter log,
                final Download download,
                final ActorRef parent,
                final ActorRef loader) {
            this.log = log;
            this.download = download;
            this.parent = parent;
            this.loader = loader;

            final File root = new File(download.mediaRoot);
            final String extension = Media.Storage.Util.extensionOf(download.trackId);

            this.target = Media.Storage.Util.fileOf(root, download.trackId, extension);
            this.partial = partialFileOf(root, download.trackId, extension);
        }
    }

    /**
     * Asynchronous file download request.
     */
    static class Download {
        /**
         * ID of the track to download.
         */
        final String trackId;

        /**
         * Root folder for media files.
         */
        final String mediaRoot;

        /**
         * Reference to {@link TrackContainerFactory} or null if
         * no container discovery is required.
         */
        final ActorRef containerFactory;

        Download(final String trackId, final String mediaRoot, final ActorRef containerFactory) {
            this.trackId = trackId;
            this.mediaRoot = mediaRoot;
            this.containerFactory = containerFactory;
        }
    }

    /**
     * Downloader error message.
     */
    static final class DownloadFailed {

        /**
         * Failure exception.
         */
        public final Throwable failure;

        DownloadFailed(final Throwable failure) {
            this.failure = failure;
        }
    }

    /**
     * Asynchronous file download response consumer.<br>
     * Writes the response body to the partial file; any status other than 200
     * fails the download.
     */
    static class LoadResponseConsumer extends AsyncByteConsumer<Media.Track> {

        //=================================================================
        // Fields
        //=================================================================

        /**
         * Load handle of the track being downloaded.
         */
        private final LoadHandle handle;

        /**
         * Length of the file being downloaded.
         */
        private long contentLength;

        /**
         * True if file is MP3 file, false otherwise.
         */
        private boolean mp3 = false;

        /**
         * Time when download started in milliseconds.
         */
        private long start;

        /**
         * Number of bytes downloaded so far.
         */
        private long downloaded = 0;

        /**
         * Download transfer rate in kB/sec.
         */
        private long transferRate;

        /**
         * Progress at the last progress notification.
         */
        private float lastProgress = 0f;

        /**
         * Duration of the downloaded file.
         */
        private double duration = 0;

        /**
         * Output channel.
         */
        private OutputStream output;

        /**
         * MP3 stripper or null if not used.
         */
        private EmbeddedChannel stripper;

        //=================================================================
        // Constructors
        //=================================================================

        /**
         * Constructs response consumer.
         *
         * @param handle    load handle of the track being downloaded
         */
        LoadResponseConsumer(final LoadHandle handle) {
            this.handle = handle;
        }

        //=================================================================
        // Overridden methods
        //=================================================================

        @Override
        protected void onResponseReceived(final HttpResponse response) throws HttpException,
                IOException {

            final int status = response.getStatusLine().getStatusCode();

            if (HttpStatus.SC_OK != status) {
                if (HttpStatus.SC_UNAUTHORIZED == status) {
                    throw new AuthenticationException("Authentication failed or token has expired.");
                } else if (HttpStatus.SC_NOT_FOUND == status) {
                    throw HttpNotFoundException.SINGLETON;
                } else {
                    final String reason = response.getStatusLine().getReasonPhrase();
                    throw new HttpException(String.format(
                            "Unexpected status code: [%s]. Reason: [%s].",
                            status,
                            reason));
                }
            }

            // Check MIME type instead of considering media file extension
            final Header typeHeader = response.getEntity().getContentType();
            final String contentType = typeHeader == null ? "" : typeHeader.getValue().toLowerCase();

            if (!ACCEPT_CONTENT_TYPES.contains(contentType)) {
                throw new HttpException(String.format(
                        "Unexpected content type: [%s].",
                        contentType));
            }

            // If client provides file without specifying the MIME type and the
            // extension is mp3 we immediately assume it is MP3 file
            mp3 = MP3_CONTENT_TYPES.contains(contentType);
            if (!mp3) {
                mp3 = APPLICATION_OCTET_STREAM.equals(contentType)
                        && MP3_EXTENSION.equals(Media.Storage.Util.extensionOf(handle.download.trackId));
            }

            contentLength = response.getEntity().getContentLength();

            if ( contentLength > 0 ) {

                // Notify client host that loading has started
                handle.parent.tell(new TrackInfo(handle.download.trackId, contentLength),
                        handle.loader);

                // Open file output stream to partial file
                output = output(handle.partial);

                // Create stripper if necessary
                if (mp3 && TrackStorage.STRIP) {
                    this.stripper = new EmbeddedChannel(
                            new Mp3FrameDecoder());
                }

                start = System.currentTimeMillis();
            } else {
                throw new HttpException(String.format(
                        "Unexpected content length: [%s].",
                        contentLength));
            }
        }

        @Override
        protected void onByteReceived(final ByteBuffer nioBuffer, final IOControl ioControl) throws IOException {
            downloaded += nioBuffer.remaining();

            final float progress = ((float) downloaded) / contentLength;

            if (progress - lastProgress > 0.05f || progress >= 1) {
                handle.parent.tell(new Loaded(
                                handle.download.trackId,
                                Math.round(progress * 100)),
                        handle.loader);

                lastProgress = progress;
            }

            // Copy the NIO ByteBuffer into a ByteBuf for the decoder
            final ByteBuf buffer = Memory.ALLOCATOR.buffer(nioBuffer.remaining());
            buffer.writeBytes(nioBuffer);

            if (mp3 && TrackStorage.STRIP) {

                // Disassemble MP3 frame-by-frame
                if (!stripper.writeInbound(buffer)) {
                    // Nothing will have been read
                    return;
                }

                // Retrieve each frame
                Mp3Frame frame;
                while ((frame = stripper.readInbound()) != null) {
                    this.duration += frame.getDuration();

                    // Write MP3 frame to output
                    try {
                        frame.content().readBytes(output, frame.content().readableBytes());
                    } finally {
                        frame.release();
                    }
                }
            } else {
                try {
                    buffer.readBytes(output, buffer.readableBytes());
                } finally {
                    buffer.release();
                }
            }

            // Ensure the download speed is not throttled down too much
            final long timeTaken = System.currentTimeMillis() - start;
            transferRate = Math.round(downloaded / 1024f / (timeTaken / 1000f));

            if (progress > 0.1f && transferRate < MIN_TRANSFER_RATE_KB_SEC) {
                throw new IOException(String.format(
                        "Media transfer rate too low ([%d]kB/sec).",
                        transferRate));
            }
        }

        @Override
        protected Media.Track buildResult(final HttpContext context) throws Exception {

            // Close the output before moving the file
            output.close();

            // Ensure every byte of requested content is read
            if (downloaded != contentLength) {
                throw new IOException(String.format(
                        "Content length mismatch. [%d] bytes expected, [%d] bytes read.",
                        contentLength,
                        downloaded));
            }

            final String trackId = handle.download.trackId;

            handle.log.debug("Track [{}] download completed.", trackId);

            // Delete any existing target file
            if (handle.target.exists() && !handle.target.delete()) {
                throw new IOException(String.format(
                        "Could not delete existing file: [%s].",
                        handle.target));
            }

            // Move the partial file as the media file
            Files.move(
                    handle.partial.toPath(),
                    handle.target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);


            handle.log.info("Track [{}] was loaded.", trackId);

            if (mp3 && TrackStorage.STRIP) {
                MediaUtil.saveMediaDuration(
                        handle.download.mediaRoot,
                        Media.Storage.Util.keyOf(trackId),
                        (long)duration);
            } else {
                MediaUtil.saveMediaDuration(
                        handle.download.mediaRoot,
                        Media.Storage.Util.keyOf(trackId),
                        0);
            }

            return new Media.Track(trackId, trackId, (long) duration);
        }

        @Override
        protected void releaseResources() {

            // Make sure the output channel is closed
            try {
                if (output != null) {
                    output.close();
                }
            } catch (final IOException e) {
                handle.log.error("Could not close output channel.", e);
            }

            if (stripper != null) {
                stripper.finish();
            }

            // Delete partial file if it failed
            if (handle.partial.exists() && !handle.partial.delete()) {
                handle.log.warning(
                        "Could not delete partial download file: [{}].",
                        handle.partial);
            }
        }

        //=================================================================
        // Instance methods
        //=================================================================

        /**
         * Opens output stream to write received bytes.
         *
         * @param file          file to contain downloaded data
         * @return              output stream to the file
         * @throws IOException  if file could not be opened
         */
        protected OutputStream output(final File file) throws IOException {
            return new FileOutputStream(file);
        }
    }

    /**
     * Callback for track download results.
     */
    static class LoadCallback implements FutureCallback<Media.Track> {

        /**
         * Load handle with metadata.
         */
        private final LoadHandle handle;

        LoadCallback(final LoadHandle handle) {
            this.handle = handle;
        }

        @Override
        public void completed(Media.Track track) {
            handle.parent.tell(track, handle.loader);
        }

        /**
         * Reports a download failure.
         *
         * @param ex    exception to report, If AuthenticationException,
         *              a container update is requested.
         */
        public void failed(final Exception ex) {
            if (ex instanceof AuthenticationException) {
                handle.log.warning("Authentication failed, requesting update.");

                final ActorRef factory = handle.download.containerFactory;

                if (factory != null) {
                    factory.tell(TrackContainerFactory.EXPIRED, handle.loader);
                } else {

                    // Report failure to parent. Note that we will not send
                    // any AbortLoad message to parent as there might be other
                    // loader actors waiting in case of a race condition
                    handle.parent.tell(
                            new LoadError(ex, handle.download.trackId),
                            handle.loader);
                }
            } else if (HttpNotFoundException.SINGLETON.equals(ex)) {
                handle.log.warning("Track [{}] not found.", handle.download.trackId);

                // Note that we will not send any AbortLoad message to parent as there might be
                // other loader actors waiting in case of a race condition
                handle.parent.tell(
                        new LoadError(ex, handle.download.trackId),
                        handle.loader);
            } else {
                handle.loader.tell(
                        new DownloadFailed(ex),
                        null);
            }
        }

        public void cancelled() {
            handle.parent.tell(
                    new LoadAborted(handle.download.trackId),
                    handle.loader);
        }
    }

    /**
     * Description of HTTP 404 Not Found errors.
     */
    public static class HttpNotFoundException extends HttpException {

        /**
         * Singleton exception.
         */
        public final static HttpNotFoundException SINGLETON = new HttpNotFoundException("Track not found.");

        private HttpNotFoundException(String message) {
            super(message);
        }
    }

    //=====================================================================
    // Static methods
    //=====================================================================

    /**
     * @param root          root folder
     * @param trackId       media key
     * @param extension     file extension
     * @return              partial download file in root for the media key and extension
     */
    static File partialFileOf(
            final File root,
            final String trackId,
            final String extension) {

        final File file = Media.Storage.Util.fileOf(root, trackId, extension);
        return new File(file.getParentFile(), file.getName() + PART_FILE_EXTENSION);
    }

    /**
     * Deletes every unfinished partial file directly in given media root.
     *
     * @param root  media root
     */
    static void deletePartialFiles(final File root) {
        final File[] files = root.listFiles((dir, name) -> name.endsWith(PART_FILE_EXTENSION));

        // Root is missing or not readable
        if (files == null) {
            return;
        }

        for (final File file : files) {
            if (!file.delete()) {
                LOGGER.warn("Could not delete partial file: [{}].", file.getPath());
            }
        }
    }
}
