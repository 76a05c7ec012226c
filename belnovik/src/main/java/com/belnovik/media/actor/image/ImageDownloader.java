/*
 * Answers image load requests from a local directory when a file already exists under the key
 * derived from the URI, and otherwise fetches the image over HTTP through a child REST actor with
 * retries. Concurrent loads for the same URI share one promise in pending, so only one query is in
 * flight per URI, and every requester gets that promise's future piped back to it. REST results
 * and failures come back to this actor as messages; they write the body to disk, store the content
 * type as metadata and complete the promise with either ImageLoaded or LoadError.
 */
package com.belnovik.media.actor.image;

import static com.belnovik.media.Media.Storage.Util.keyOf;

import akka.actor.ActorRef;
import akka.actor.Status;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.belnovik.media.Media;
import com.belnovik.media.Media.Storage;
import com.belnovik.media.utils.MediaUtil;
import com.belnovik.spring.web.actor.REST;
import com.belnovik.spring.web.actor.RestAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;

import scala.concurrent.Future;
import scala.concurrent.Promise;

public class ImageDownloader extends UntypedActor implements Storage, REST
{
	/**
	 * Passed, together with TIMEOUT, to RetryFuture.create for each new query.
	 */
	private static final int MAX_ATTEMPTS = 3;
	private static final int TIMEOUT = 30_000;
	/**
	 * Only PNG and JPEG responses are stored; any other type, including a missing Content-Type
	 * (null), fails the load in onRestResult.
	 */
	private static final Set<MediaType> SUPPORTED_MEDIA_TYPES =
	        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(MediaType.IMAGE_PNG, MediaType.IMAGE_JPEG)));
	
	/**
	 * One shared instance, sent inside LoadError when a cached file's type can be found neither
	 * from metadata nor by probing.
	 */
	public static final Exception MEDIA_TYPE_EXCEPTION = new Exception("Couldn't determine image type.");
	
	protected final LoggingAdapter log = Logging.getLogger(context().system(), this);
	protected final File root;
	
	protected final ActorRef rest;
	/**
	 * Keyed by the raw load URI and holds one promise per URI with an outstanding query; the entry
	 * is removed when its result or failure arrives.
	 */
	private final Map<String, Promise<Media.Storage>> pending = new HashMap<>();
	
	/**
	 * Creates the REST child named "rest" and the root directory if it is missing; failing to
	 * create the directory throws, which fails actor creation.
	 */
	public ImageDownloader(File root)
	{
		this.root = root;
		this.rest = context().actorOf(RestAgent.props(context().system()), "rest");
		
		if (!root.exists())
			if (!root.mkdirs())
				throw new RuntimeException("Could not create root media directory.");
	}
	
	@Override
	public void onReceive(Object msg) throws Exception
	{
		// Load comes from clients, while RestResult and Status.Failure arrive through the retry
		// future piped back to self.
		if (msg instanceof Load) onLoad((Load)msg);
		
		else if (msg instanceof RestResult) onRestResult((RestResult)msg);
		else if (msg instanceof Status.Failure) onFailure(((Status.Failure)msg).cause());
		
		else unhandled(msg);
	}
	
	protected void onLoad(Load load)
	{
		String id = keyOf(load.uri);
		File file = new File(root, id);
		
		if (file.exists())
		{
			log.debug("Image [{}] found in local store.", id);
			String type = getContentType(load, file);
			
			if (type != null) sender().tell(new ImageLoaded(load.uri, type), self());
			else sender().tell(new LoadError(MEDIA_TYPE_EXCEPTION, load.uri), self());
			
			return;
		}
		
		// Pending promises are keyed by the URI itself, while files are named by keyOf(uri).
		Promise<Media.Storage> promise = pending.get(load.uri);
		
		// If there is no pending query, send one.
		if (promise == null)
		{
			pending.put(load.uri, promise = Futures.promise());
			
			ImageQuery query = createQuery(load);
			Future<Object> future = RetryFuture.create(rest, query, MAX_ATTEMPTS, context().system(), TIMEOUT);
			// A successful future arrives as RestResult; a failed one is wrapped by pipe into
			// Status.Failure.
			Patterns.pipe(future, context().dispatcher()).to(self());
		}
		
		// ...and forward result to the sender.
		Patterns.pipe(promise.future(), context().dispatcher()).to(sender());
	}
	
	private void onRestResult(RestResult result)
	{
		if (!(result.query instanceof ImageQuery))
			throw new IllegalArgumentException("Unexpected query type: " + result.query);
		ImageQuery query = (ImageQuery)result.query;
		
		// The promise is removed before the result is handled, so a later load either finds the
		// file on disk or starts a fresh query.
		Promise<Media.Storage> promise = pending.remove(query.load.uri);
		Throwable failure = null;
		
		try
		{
			MediaType contentType = result.response.getHeaders().getContentType();
			if (!SUPPORTED_MEDIA_TYPES.contains(contentType))
				throw new Exception("Unsupported mime type: " + contentType);
			
			File output = new File(root, Storage.Util.keyOf(query.load.uri));
			// The body is a byte array because ImageQuery asks the REST agent for byte[].class.
			if (!dumpToFile(output, (byte[])result.response.getBody()))
				throw new IOException("Failed to write image: " + output);
			MediaUtil.saveMetadata(root, keyOf(query.load.uri), contentType.toString());
		}
		catch (Exception e)
		{
			failure = e;
		}
		
		// Notify all pending loads.
		if (promise != null)
		{
			// Both outcomes complete the promise successfully, so waiters receive an ImageLoaded
			// or LoadError message rather than a Status.Failure.
			if (failure == null) promise.success(
			        new ImageLoaded(query.load.uri, result.response.getHeaders().getContentType().toString()));
			else promise.success(new LoadError(failure, query.load.uri));
		}
		else
			log.warning("Completed for non pending load: " + query.load.uri);
	}
	
	/**
	 * Recovers the query from the failure: a RestException carries it, and a RetryTimeoutException
	 * carries the original message; any other cause is rethrown from the actor.
	 */
	private void onFailure(Throwable cause)
	{
		RestQuery restQuery;
		if (cause instanceof RestException)
			restQuery = ((RestException)cause).query;
		else if (cause instanceof RetryTimeoutException)
			restQuery = (RestQuery)((RetryTimeoutException)cause).message;
		else
			throw new RuntimeException("Unexpected failure cause.", cause);
		
		if (!(restQuery instanceof ImageQuery))
			throw new IllegalArgumentException("Unexpected query type: " + restQuery);
		ImageQuery query = (ImageQuery)restQuery;
		
		log.warning("Query [{}] failed: [{}]", query.load.uri, cause);
		
		Promise<Media.Storage> promise = pending.remove(query.load.uri);
		if (promise != null)
			promise.success(new LoadError(cause, query.load.uri));
		else
			log.warning("Error for non pending load: " + query.load.uri);
	}
	
	/**
	 * Tries stored metadata first, then probes the file system and saves what it finds, so the
	 * next lookup skips probing; returns null when both fail.
	 */
	private String getContentType(Load load, File image)
	{
		String key = keyOf(load.uri);
		String type = MediaUtil.loadMetadata(root, key);
		if (type == null)
		{
			try
			{
				type = Files.probeContentType(image.toPath());
				if (type != null) MediaUtil.saveMetadata(root, key, type);
			}
			catch (IOException e)
			{
				log.error("Could not determine media type for image " + key, e);
			}
		}
		
		return type;
	}
	
	/**
	 * Returns false after deleting the file when writing fails.
	 */
	private boolean dumpToFile(File output, byte[] bytes)
	{
		try (FileOutputStream out = new FileOutputStream(output))
		{
			out.write(bytes);
			return true;
		}
		catch (IOException e)
		{
			log.warning("Failed to write to file: [{}]", e);
			// A partial file would be answered from disk on later loads.
			output.delete();
			return false;
		}
	}
	
	/**
	 * Overridable hook; a subclass can pass request headers through the three-argument ImageQuery
	 * constructor.
	 */
	protected ImageQuery createQuery(Load load)
	{
		return new ImageQuery(load, load.uri);
	}
	
	protected static final class ImageQuery extends RestQuery
	{
		final Load load;
		
		/**
		 * Headers may be null, which the two-argument constructor passes.
		 */
		public ImageQuery(Load load, String uri, HttpHeaders headers)
		{
			super(new RequestEntity<>(headers, HttpMethod.GET, URI.create(uri)), byte[].class);
			this.load = load;
		}
		
		public ImageQuery(Load load, String uri)
		{
			this(load, uri, null);
		}
	}
	
	public static final class ImageLoaded implements Storage
	{
		public final String uri;
		public final String contentType;
		
		public ImageLoaded(String uri, String contentType)
		{
			this.uri = uri;
			this.contentType = contentType;
		}
	}
}
