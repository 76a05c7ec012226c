/*
 * Checks whether a track exists in remote storage with HTTP HEAD requests and retries failed
 * checks with growing delays. A Load must arrive first, and its sender becomes the container
 * factory; each check asks that factory for a Container holding a URL and an auth token, and parks
 * the key in needContainer until the Container reply comes back. Checks for one URI are merged in
 * pending, with each requesting sender stored as an observer. The HTTP client's callback only
 * sends a CheckResult back to the actor, so the maps are touched on the actor's own message
 * handling. When the actor stops, observers of unfinished checks receive a failed CheckResult.
 */
package com.belnovik.media.actor.track;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.media.Media;
import com.belnovik.media.actor.TrackContainerFactory;
import com.belnovik.media.actor.TrackContainerFactory.Container;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.nio.client.HttpAsyncClient;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * Actor responsible for multi-shot checking if media file exists in the storage.
 */
@Scope("prototype")
@Component
public class TrackChecker extends UntypedActor implements Media.Storage
{
	/**
	 * Shared failure that postStop sends to observers of unfinished checks.
	 */
	private static final Exception ACTOR_STOPPED = new Exception("stopped");
	private static final int MAX_RETRIES = 3; // Highest attempt count at which a failed check is still retried.
	private static final int INITIAL_DELAY = 200; // Milliseconds to wait before the first retry, doubled for each further one.
	
	private final LoggingAdapter log = Logging.getLogger(context().system(), this);
	/**
	 * Keyed by URI; an entry lives from the first Check until a final result is sent.
	 */
	private final Map<String, PendingCheck> pending = new HashMap<>();
	/**
	 * Keys waiting for a Container. Each check still sends its own GET, but the first Container
	 * reply serves every waiting key, and later replies find the set empty.
	 */
	private final Set<String> needContainer = new HashSet<>();
	private final HttpAsyncClient client;
	
	private ActorRef containerFactory;
	
	public TrackChecker(HttpAsyncClient client)
	{
		this.client = client;
	}
	
	@Override
	public void onReceive(Object message)
	{
		if (message instanceof Load) onLoad();
		
		else if (message instanceof Check) onCheck((Check)message);
		else if (message instanceof Container) onContainer((Container)message);
		else if (message instanceof CheckResult) onCheckResult((CheckResult)message);
		else if (message instanceof CheckAgain) onCheckAgain((CheckAgain)message);
		
		else unhandled(message);
	}
	
	@Override
	public void postStop()
	{
		pending.forEach((k, v) -> {
			CheckResult result = new CheckResult(k, ACTOR_STOPPED);
			v.observers.forEach(l -> l.tell(result, self()));
		});
	}
	
	/**
	 * Only one Load is accepted; a second one throws.
	 */
	private void onLoad()
	{
		if (containerFactory != null)
			throw new IllegalStateException("already configured");
		
		containerFactory = sender();
		log.debug("Container factory loaded: {}", containerFactory);
	}
	
	private void onCheck(Check check)
	{
		// A Check that arrives before the Load throws here.
		if (containerFactory == null)
			throw new IllegalStateException("not configured");
		
		// First check for pending checks.
		PendingCheck p = pending.get(check.uri);
		
		// If there is no pending check, start one.
		if (p == null)
		{
			pending.put(check.uri, p = new PendingCheck());
			check(check.uri, null);
		}
		
		// And add current sender to observers.
		p.observers.add(sender());
	}
	
	/**
	 * One Container serves every key waiting at that moment; keys added later wait for the next
	 * reply.
	 */
	private void onContainer(Container container)
	{
		needContainer.forEach(u -> check(u, container));
		needContainer.clear();
	}
	
	/**
	 * A null container means the factory is asked first, and the check resumes in onContainer.
	 */
	private void check(String key, Container container)
	{
		if (container == null)
		{
			containerFactory.tell(TrackContainerFactory.GET, self());
			needContainer.add(key);
			return;
		}
		
		// For key "abc" this gives container.url + "/abc" followed by MP3_EXTENSION.
		String url = container.url + "/" + key + Util.MP3_EXTENSION;
		HttpUriRequest request = createHeadRequest(url, container);
		
		// The callback runs on the client's thread, so it only sends a message to self.
		client.execute(request, new ResponseCallback(self(), key));
	}
	
	/**
	 * Found and not-found results, and failures with no retries left, end the check and go to
	 * every observer; a retried failure keeps the entry and its observers.
	 */
	private void onCheckResult(CheckResult result)
	{
		PendingCheck p = pending.get(result.uri);
		if (p == null)
		{
			log.warning("Result for non pending check {}.", result.uri);
			return;
		}
		
		// A 404 has no failure set, so it is final and never retried.
		if (result.failure != null)
		{
			// If retries remain repeat check.
			if (p.attempts <= MAX_RETRIES)
			{
				// With attempts starting at 0, failures are retried after 200, 400, 800 and 1600
				// ms; the fifth failure, at attempts 4, goes to the observers.
				long wait = (long)(INITIAL_DELAY * Math.pow(2, p.attempts++));
				FiniteDuration delay = Duration.create(wait, TimeUnit.MILLISECONDS);
				
				// The CheckAgain is dropped by onCheckAgain if the check was no longer pending by
				// then.
				context().system().scheduler().scheduleOnce(delay, self(), new CheckAgain(result.uri),
				        context().system().dispatcher(), null);
				
				return;
			}
		}
		
		pending.remove(result.uri);
		p.observers.forEach(r -> r.tell(result, self()));
	}
	
	private void onCheckAgain(CheckAgain check)
	{
		if (!pending.containsKey(check.uri))
		{
			log.warning("Retry for non pending check {}.", check.uri);
			return;
		}
		
		// A retry asks for a new container instead of reusing the previous one.
		check(check.uri, null);
	}
	
	protected HttpUriRequest createHeadRequest(String uri, Container container)
	{
		HttpHead request = new HttpHead(URI.create(uri));
		// Authenticates the HEAD request with the container's token.
		request.addHeader("X-Auth-Token", container.authToken);
		
		return request;
	}
	
	private static final class CheckAgain
	{
		public final String uri;
		
		private CheckAgain(String uri)
		{
			this.uri = uri;
		}
	}
	
	private static final class PendingCheck
	{
		/**
		 * A set, so a sender that asks twice for the same URI is told once.
		 */
		final Set<ActorRef> observers = new HashSet<>();
		int attempts = 0;
	}
	
	public static final class Check
	{
		public final String uri;
		
		public Check(String uri)
		{
			this.uri = uri;
		}
	}
	
	/**
	 * found is meaningful only when failure is null; the failure constructor sets it to false.
	 */
	public static final class CheckResult
	{
		public final String uri;
		public final Throwable failure;
		public final boolean found;
		
		private CheckResult(String uri, Throwable failure)
		{
			this.uri = uri;
			this.failure = failure;
			this.found = false;
		}
		
		private CheckResult(String uri, boolean found)
		{
			this.uri = uri;
			this.failure = null;
			this.found = found;
		}
	}
	
	private static final class ResponseCallback implements FutureCallback<HttpResponse>
	{
		private static final Exception CANCELLED = new Exception("cancelled");
		private final ActorRef ref;
		private final String uri;
		
		private ResponseCallback(ActorRef ref, String uri)
		{
			this.ref = ref;
			this.uri = uri;
		}
		
		@Override
		public void completed(HttpResponse result)
		{
			int status = result.getStatusLine().getStatusCode();
			CheckResult check;
			
			// Statuses 200 and 204 count as found and 404 as not found; any other status becomes a
			// failure that onCheckResult may retry.
			if (status == HttpStatus.SC_OK)
				check = new CheckResult(uri, true);
			else if (status == HttpStatus.SC_NO_CONTENT)
				check = new CheckResult(uri, true);
			else if (status == HttpStatus.SC_NOT_FOUND)
				check = new CheckResult(uri, false);
			else
				check = new CheckResult(uri, new HttpException(result.getStatusLine().toString()));
			
			// Sent with no sender, since the callback runs outside any actor.
			ref.tell(check, null);
		}
		
		@Override
		public void failed(Exception ex)
		{
			ref.tell(new CheckResult(uri, ex), null);
		}
		
		@Override
		public void cancelled()
		{
			ref.tell(new CheckResult(uri, CANCELLED), null);
		}
	}
	
	public static Props props(ActorSystem system)
	{
		// Props are built through the AkkaSpring extension of the given system for this class.
		return AkkaSpring.get(system).props(TrackChecker.class);
	}
}
