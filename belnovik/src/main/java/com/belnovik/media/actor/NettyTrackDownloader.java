/*
 * Each actor instance downloads one track over HTTP into a partial file and then moves that file
 * to its target location. A Download message builds the load handle and callback, then either
 * starts a request at once or asks the container factory for a Container that supplies the base
 * URL. Each Container or scheduled retry message sends a request whose future reports back through
 * LoadCallback. General failures return as DownloadFailed, which schedules another attempt with a
 * growing delay until the attempt limit is reached. LoadResponseConsumer checks the response,
 * writes the body into the file and reports progress, and AbortLoad or stopping the actor cancels
 * a request that is still running.
 */
package com.belnovik.media.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.Media;
import com.belnovik.media.track.HttpTrackRequestFactory;
import com.belnovik.media.utils.MediaUtil;
import com.belnovik.streaming.codec.mp3.Mp3Frame;
import com.belnovik.streaming.codec.mp3.Mp3FrameDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderUtil;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.auth.AuthenticationException;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class NettyTrackDownloader extends UntypedActor implements Media.Storage {
	private final LoggingAdapter log = Logging.getLogger(context().system(), this);
	
	private final HttpClient client;
	private final HttpTrackRequestFactory requestFactory;

	/**
	 * Null until the first Download arrives; once set, this actor counts as busy and refuses any
	 * further Download.
	 */
	private TrackDownloader.LoadHandle handle;
	private LoadCallback callback;
	/**
	 * The container used by the last request, so that a RETRY repeats the request against the same
	 * container.
	 */
	private TrackContainerFactory.Container lastContainer;
	
	/**
	 * Future of the latest request; it stays null while no request has been issued, for example
	 * when building the first request threw.
	 */
	private Future<Media.Track> loadFuture;
	
	/**
	 * Counts failures over the whole download and is never reset, so the limit applies across all
	 * retries together.
	 */
	private int attempts;
	/**
	 * Delay in milliseconds before the next retry; it doubles after each scheduled retry and is
	 * capped at MAX_RETRY_DELAY.
	 */
	private int retryDelay = 500;
	
	private boolean aborted;
	
	public static final Set<String> MP3_CONTENT_TYPES;
    public static final Set<String> ACCEPT_CONTENT_TYPES;

    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    
    private static final String MP3_EXTENSION = ".mp3";
    
    static {
        MP3_CONTENT_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "audio/mpeg", "audio/x-mpeg", "audio/mp3", "audio/x-mp3", "audio/mpeg3", "audio/x-mpeg-3",
                "audio/mpg", "audio/x-mpg", "audio/x-mpegaudio")));
        
        // Generic binary responses are accepted as well; they count as MP3 only when the track id
        // ends in the MP3 extension.
        Set<String> acceptTypes = new HashSet<>(Arrays.asList(
                "audio/vnd.wave", "audio/wav", "audio/wave", "audio/x-wav", "audio/ogg", "application/ogg", "audio/aac", "audio/aacp",
                "audio/x-aac", "audio/3gpp", "audio/3gpp2", "audio/mp4", "audio/mp4a-latm", "audio/mpeg4-generic",
                "video/mp4", "video/mkv", "video/avi", "video/mpeg", "video/x-msvideo", "video/mpg", "video/x-mpg", "video/x-matroska",
                APPLICATION_OCTET_STREAM));
        
        // The MP3 types are merged in so that the accepted set is a superset of the MP3 set.
        acceptTypes.addAll(MP3_CONTENT_TYPES);
        
        ACCEPT_CONTENT_TYPES = Collections.unmodifiableSet(acceptTypes);
    }
    
    /**
     * Enforced by the consumer only after 10% of the body has arrived, so a slow start is
     * tolerated.
     */
    private static final int MIN_TRANSFER_RATE_KB_SEC = 25;
    
	private static final int LOAD_ATTEMPTS = 3;
    private static final int MAX_RETRY_DELAY = 2_000;
    
    /**
     * Message the actor sends to itself through the scheduler to repeat the last request.
     */
    private static final String RETRY = "retry";

	public NettyTrackDownloader(HttpClient client, HttpTrackRequestFactory requestFactory) {
        this.client = client;
        this.requestFactory = requestFactory;
    }
	
	/**
	 * Cancels a request that is still in flight when the actor stops, unless no download ever
	 * started or it was already aborted.
	 */
	@Override
	public void postStop() throws Exception {
		if (handle == null || aborted) {
			return;
		}
		
		if (loadFuture != null && !loadFuture.isDone() && !loadFuture.isCancelled()) {
			abort();
		}
	}
	
	@Override
	public void onReceive(Object message) throws Exception {
		if (message instanceof TrackDownloader.Download) {
			onDownload((TrackDownloader.Download) message);
		} else if (message instanceof TrackContainerFactory.Container) {
			download((TrackContainerFactory.Container) message);
		} else if (message instanceof TrackDownloader.DownloadFailed) {
			onDownloadFailed((TrackDownloader.DownloadFailed) message);
		} else if (RETRY.equals(message)) {
			download(lastContainer);
		} else if (message instanceof Media.Storage.AbortLoad) {
			abort();
		} else {
			unhandled(message);
		}
	}

	/**
	 * A second Download throws IllegalStateException. Without a container factory, the track id
	 * itself is used as the request path and the container is null.
	 */
	private void onDownload(TrackDownloader.Download download) {
        if (handle != null) {
            throw new IllegalStateException("downloading");
        }
        
        handle = new TrackDownloader.LoadHandle(log, download, sender(), self());
        callback = new LoadCallback(handle);
        
        if (download.containerFactory == null) {
        	download(null);
        } else {
        	download.containerFactory.tell(TrackContainerFactory.GET, self());
        }
    }
	
	private void download(TrackContainerFactory.Container container) {
		if (aborted) {
			// A retry or a new container after an abort that found the last attempt done.
			if (loadFuture != null) {
				handle.parent.tell(new Media.Storage.LoadAborted(handle.download.trackId), self());
			}
			return;
		}
		
		String path = handle.download.trackId;
		
		if (container != null) {
			path = container.url + '/' + handle.download.trackId + MP3_EXTENSION;
		}
		
		try {
			HttpRequest req = requestFactory.request(path, container);
			loadFuture = client.execute(req, requestFactory.handlers(), requestFactory.consumer(handle));
			loadFuture.addListener(callback);
		} catch (Exception e) {
			onDownloadFailed(new TrackDownloader.DownloadFailed(e));
		}
		
		// Recorded even when the request failed to start, so the scheduled retry reuses the same
		// container.
		lastContainer = container;
	}
	
	/**
	 * Cancelling the future makes LoadCallback report LoadAborted. Without a future, nothing would
	 * report it, so it is sent here directly. The flag stops later Container or RETRY messages
	 * from starting new requests.
	 */
	private void abort() {
		if (loadFuture != null) {
			loadFuture.cancel(true);
		} else {
			handle.parent.tell(new Media.Storage.LoadAborted(handle.download.trackId), self());
		}
		
		aborted = true;
	}

	/**
	 * Delay trace: the first failure retries after 500 ms and the delay becomes 1000; the second
	 * retries after 1000 ms and the delay becomes 2000; the third sends LoadError. That makes
	 * three requests at most.
	 */
	private void onDownloadFailed(TrackDownloader.DownloadFailed failed) {
		attempts += 1;
		handle.log.error("Track load failed: [{}]", failed.failure.getMessage());
        handle.log.debug("Load attempts so far: [{}].", attempts);
        
		if (attempts < LOAD_ATTEMPTS) {
			FiniteDuration duration = Duration.create(retryDelay, TimeUnit.MILLISECONDS);
			context().system().scheduler().scheduleOnce(duration, self(), RETRY, context().dispatcher(), null);
			retryDelay *= 2;
			
			if (retryDelay > MAX_RETRY_DELAY) {
				retryDelay = MAX_RETRY_DELAY;
			}
		} else {
			handle.parent.tell(new Media.Storage.LoadError(failed.failure, handle.download.trackId), handle.loader);
		}
	}
	
	/**
	 * Per-request response handler: onResponse checks the status and headers and opens the output,
	 * onContent writes and measures the body, and buildResult checks the length and moves the file
	 * into place.
	 */
	public static class LoadResponseConsumer extends HttpClient.ResponseConsumer<Media.Track> {
		private final TrackDownloader.LoadHandle handle;
		
		private long contentLength;
		private boolean mp3 = false;

		private long start;
		
		private long downloaded = 0;
		private long transferRate;
		
		/**
		 * Fraction of the body, between 0 and 1, at which progress was last reported.
		 */
		private float lastProgress = 0;
		
		/**
		 * Sum of decoded frame durations; it only grows while MP3 frames are being stripped.
		 */
		private double duration = 0.0;
		
		private OutputStream output;
		/**
		 * A Netty pipeline with no network behind it, used only to run Mp3FrameDecoder over the
		 * body.
		 */
		private EmbeddedChannel stripper;
		
		public LoadResponseConsumer(TrackDownloader.LoadHandle handle) {
			this.handle = handle;
		}

		@Override
		protected void onResponse(HttpResponse response) throws Exception {
			HttpResponseStatus status = response.status();
			
			// A 401 becomes AuthenticationException, which LoadCallback turns into a token
			// refresh. A 404 uses a shared instance that LoadCallback recognises with equals.
			if (!HttpResponseStatus.OK.equals(status)) {
				if (HttpResponseStatus.UNAUTHORIZED.equals(status)) {
					throw new AuthenticationException("Container authentication token expired.");
				} else if (HttpResponseStatus.NOT_FOUND.equals(status)) {
					throw TrackDownloader.HttpNotFoundException.SINGLETON;
				} else {
					throw new HttpException(String.format(
							"Unexpected status code: [%s]. Reason: [%s].", status.code(), status.reasonPhrase()));
				}
			}
			
			// The type is lower-cased before the lookup; a missing header becomes "", which is not
			// in the accepted set and is rejected.
			String contentType = response.headers().getAndConvert(HttpHeaderNames.CONTENT_TYPE);
			// file may not be downloaded and error sent instead if contentType is invalid
			contentType = (contentType == null ? "" : contentType.toLowerCase());
			
			if (!ACCEPT_CONTENT_TYPES.contains(contentType)) {
				throw new HttpException(String.format("Unexpected content type: [%s].", contentType));
			}

			mp3 = isMp3(handle.download.trackId, contentType);

			// A missing Content-Length yields -1 and is rejected, so responses without a declared
			// length always fail.
			contentLength = HttpHeaderUtil.getContentLength(response, -1L);
			if (contentLength <= 0) {
				throw new HttpException(String.format("Unexpected content length: [%s].", contentLength));
			}
			
			handle.parent.tell(new Media.Storage.TrackInfo(handle.download.trackId, contentLength), handle.loader);

			output = output(handle.partial);
		
			if (mp3 && TrackStorage.STRIP) {
				stripper = new EmbeddedChannel(new Mp3FrameDecoder());
			}

			start = System.currentTimeMillis();
		}

		@Override
		protected void onContent(ByteBuf content) throws IOException {
			downloaded += content.readableBytes();
			float progress = ((float) downloaded / contentLength);
			
			// Example with contentLength 1,000,000: after 60,000 bytes the progress is 0.06, which
			// is more than 0.05 above 0, so Loaded 6 is sent. The final chunk always reports 100.
			if ((progress - lastProgress > 0.05F) || (progress >= 1.0)) {
				handle.parent.tell(new Media.Storage.Loaded(handle.download.trackId, Math.round(progress * 100)), handle.loader);
				lastProgress = progress;
			}

			if (mp3 && TrackStorage.STRIP) {
				// False means no complete frame is decoded yet; the bytes stay buffered in the
				// decoder, and the rate check below is skipped for this chunk.
				if (!stripper.writeInbound(content)) {
					return;
				}

				Mp3Frame frame;
				
				while ((frame = stripper.readInbound()) != null) {
					duration += frame.getDuration();
					
					try {
						// Only decoded frame payloads reach the file, while the downloaded counter
						// still tracks raw body bytes.
						frame.content().readBytes(output, frame.content().readableBytes());
					} finally {
						frame.release();
					}
				}
			} else {
				try {
					content.readBytes(output, content.readableBytes());
				} finally {
					content.release();
				}
			}

			long timeTaken = System.currentTimeMillis() - start;
			// Example: 512,000 bytes in 4,000 ms gives 500 kB over 4 s, which rounds to 125
			// kB/sec.
			transferRate = Math.round(downloaded / 1024.0f / (timeTaken / 1000.0f));

			if (progress > 0.1F && transferRate < MIN_TRANSFER_RATE_KB_SEC) {
				throw new IOException(String.format("Media transfer rate too low ([%d]kB/sec).", transferRate));
			}
		}

		@Override
		protected Media.Track buildResult() throws Exception {
			output.close();

			// Compares raw bytes received with the declared length, so a truncated body fails even
			// after frame stripping.
			if (downloaded != contentLength) {
				throw new IOException(String.format("Content length mismatch. [%d] bytes expected, [%d] bytes read.",
						contentLength, downloaded));
			}

			String trackId = handle.download.trackId;
			handle.log.debug("Track [{}] download completed.", trackId);

			if (handle.target.exists() && !handle.target.delete()) {
				throw new IOException(String.format("Could not delete existing file: [%s].", handle.target));
			}

			// ATOMIC_MOVE throws if the target cannot be replaced atomically, for instance when it
			// lies on a different file store.
			Files.move(handle.partial.toPath(), handle.target.toPath(), StandardCopyOption.ATOMIC_MOVE);
			handle.log.info("Track [{}] was loaded.", trackId);
			
			// The saved duration is 0 whenever frames were not decoded, since no durations were
			// summed. The cast drops any fractional part.
			if (mp3 && TrackStorage.STRIP) {
				MediaUtil.saveMediaDuration(handle.download.mediaRoot, Util.keyOf(trackId), (long) duration);
			} else {
				MediaUtil.saveMediaDuration(handle.download.mediaRoot, Util.keyOf(trackId), 0L);
			}
			
			return new Media.Track(trackId, trackId, (long) duration);
		}

		/**
		 * The partial file is deleted here. After a successful move it no longer exists, so only
		 * failed or cancelled loads lose data.
		 */
		@Override
		protected void release() {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				handle.log.error("Could not close output channel.", e);
			}
			
			if (stripper != null) {
				stripper.finish();
			}
			
			if (handle.partial.exists() && !handle.partial.delete()) {
				handle.log.warning("Could not delete partial download file: [{}].", handle.partial);
			}
		}
		
		/**
		 * Overridable factory for the sink that receives the body.
		 */
		protected OutputStream output(File file) throws IOException {
			return new FileOutputStream(file);
		}
	}
	
	public static Props props(HttpClient client, HttpTrackRequestFactory requestFactory) {
        return Props.create(NettyTrackDownloader.class, client, requestFactory);
    }
	
	/**
	 * Turns a finished request future into messages. It runs outside the actor's message loop, so
	 * it reports only by sending messages and does not touch actor state.
	 */
	static class LoadCallback implements GenericFutureListener<Future<Media.Track>> {
		private final TrackDownloader.LoadHandle handle;

		LoadCallback(TrackDownloader.LoadHandle handle) {
			this.handle = handle;
		}

		@Override
		public void operationComplete(Future<Media.Track> future) throws Exception {
			if (future.isSuccess()) {
				completed(future.getNow());
			} else if (future.isCancelled()) {
				cancelled();
			} else {
				failed(future.cause());
			}
		}

		private void completed(Media.Track result) {
			handle.parent.tell(result, handle.loader);
		}

		/**
		 * An expired token is sent to the container factory with handle.loader as sender, so the
		 * factory's fresh Container reply goes there. A 404 is final and not retried; every other
		 * failure goes back as DownloadFailed for retry counting.
		 */
		private void failed(Throwable cause) {
            if (cause instanceof AuthenticationException) {
            	ActorRef factory = handle.download.containerFactory;
            	
            	if (factory != null) {
            		factory.tell(TrackContainerFactory.EXPIRED, handle.loader);
            	} else {
            		// no retry
                    handle.parent.tell(new Media.Storage.LoadError(cause, handle.download.trackId), handle.loader);	
            	}
            } else if (TrackDownloader.HttpNotFoundException.SINGLETON.equals(cause)) {
            	handle.log.warning("Track [{}] not found.", handle.download.trackId);
            	handle.parent.tell(new Media.Storage.LoadError(cause, handle.download.trackId), handle.loader);
            } else {
            	// other failure
            	handle.loader.tell(new TrackDownloader.DownloadFailed(cause), null);
            }
        }

		private void cancelled() {
			handle.parent.tell(new Media.Storage.LoadAborted(handle.download.trackId), handle.loader);
		}
	}
	
	/**
	 * Example: "a/b.mp3" with "application/octet-stream" is MP3; the same id with "audio/ogg" is
	 * not.
	 */
	private static boolean isMp3(String uri, String contentType) {
        boolean mp3 = MP3_CONTENT_TYPES.contains(contentType);

        if (!mp3) {
            // ok streams may report as 'application/octet-stream', check file extension
            mp3 = APPLICATION_OCTET_STREAM.equals(contentType) && MP3_EXTENSION.equals(Util.extensionOf(uri));
        }

        return mp3;
    }
}
