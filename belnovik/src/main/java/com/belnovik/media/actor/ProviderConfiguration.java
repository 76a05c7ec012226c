/*
 * Bundles one storage provider's settings: its name, container URI, Props for the container
 * factory, downloader and optional checker, a log flag and a predicate that decides which track
 * refs the provider handles. The factory methods pair each provider with its actor Props.
 * Rackspace, OVH and Azure accept only refs that do not parse as URLs, while the web variants
 * accept only refs that do. The Netty variants use the caller's HttpClient with a request factory
 * that matches the provider.
 */
package com.belnovik.media.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;

import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.actor.track.TrackChecker;
import com.belnovik.media.track.DefaultHttpTrackRequestFactory;
import com.belnovik.media.track.WebHttpTrackRequestFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.Function;

public class ProviderConfiguration {
	public static final String RACKSPACE_PROVIDER = "rackspace";
	public static final String AZURE_PROVIDER = "azure";
	public static final String OVH_PROVIDER = "ovh";
	public static final String WEB_PROVIDER = "web";
	
	public final String name;
	public final String containerUri;
	public final Props containerFactory;
	public final Props downloader;
	public final Props checker;

	public final boolean log;
	
	/**
	 * Decides per ref whether this provider applies; callers ask through supports(String).
	 */
	private final Function<String, Boolean> supports;
	
	/**
	 * Defaults: no checker, logging off, and every ref is accepted.
	 */
	public ProviderConfiguration(String name, String containerUri, Props containerFactory, Props downloader) {
		this(name, containerUri, containerFactory, downloader, null, false, (p) -> true);
	}
	
	/**
	 * Same defaults as above, except that the caller decides which refs are accepted.
	 */
	public ProviderConfiguration(String name, String containerUri, Props containerFactory, Props downloader, Function<String, Boolean> supports) {
		this(name, containerUri, containerFactory, downloader, null, false, supports);
	}

	public ProviderConfiguration(String name, String containerUri, Props containerFactory, Props downloader, Props checker, boolean log, Function<String, Boolean> supports) {
		this.name = name;
		this.containerUri = containerUri;
		
		this.containerFactory = containerFactory;
		this.downloader = downloader;
		this.checker = checker;
		
		this.log = log;
		
		this.supports = supports;
	}

	public boolean supports(String ref) {
		return supports.apply(ref);
	}
	
	public static ProviderConfiguration rackspaceConfiguration(String containerUri, ActorSystem system) {
		return new ProviderConfiguration(RACKSPACE_PROVIDER, containerUri,
			DefaultTrackContainerFactory.props(system), DefaultTrackDownloader.props(system), (ref) -> !isUrl(ref));
	}
	
	public static ProviderConfiguration ovhConfiguration(String containerUri, ActorSystem system) {
		return new ProviderConfiguration(OVH_PROVIDER, containerUri,
			DefaultTrackContainerFactory.props(system), DefaultTrackDownloader.props(system), (ref) -> !isUrl(ref));
	}
	
	/**
	 * A TrackChecker is built only when checkExpired is true; otherwise the checker is null, just
	 * as in the two-argument variant.
	 */
	public static ProviderConfiguration ovhConfiguration(String containerUri, ActorSystem system, boolean checkExpired) {
		return new ProviderConfiguration(OVH_PROVIDER, containerUri,
			DefaultTrackContainerFactory.props(system), DefaultTrackDownloader.props(system), checkExpired ? TrackChecker.props(system) : null, false, (ref) -> !isUrl(ref));
	}
	
	public static ProviderConfiguration azureConfiguration(String containerUri, ActorSystem system) {
		return azureConfiguration(containerUri, system, false);
	}
	
	/**
	 * The log flag is passed through; the non-log overload uses false.
	 */
	public static ProviderConfiguration azureConfiguration(String containerUri, ActorSystem system, boolean log) {
		return new ProviderConfiguration(AZURE_PROVIDER, containerUri,
			AzureTrackContainerFactory.props(system), AzureTrackDownloader.props(system), null, log, (ref) -> !isUrl(ref));
	}
	
	/**
	 * Web refs are full URLs, so there is no container URI and no container factory.
	 */
	public static ProviderConfiguration webConfiguration(ActorSystem system) {
		return new ProviderConfiguration(WEB_PROVIDER, null,
			null, WebTrackDownloader.props(system), ProviderConfiguration::isUrl);
	}
	
	private static boolean isUrl(String ref) {
		try {
			new URL(ref);
	        return true;
	    } catch (MalformedURLException e) {
	    	return false;
	    }
	}
	
	/**
	 * Same routing as webConfiguration, but downloads run through NettyTrackDownloader on the
	 * given client.
	 */
	public static ProviderConfiguration webNetty(HttpClient client) {
		return new ProviderConfiguration(WEB_PROVIDER, null,
			null, NettyTrackDownloader.props(client, new WebHttpTrackRequestFactory()), ProviderConfiguration::isUrl);
	}
	
	/**
	 * The container factory supplies the base URL that NettyTrackDownloader places in front of
	 * each track id.
	 */
	public static ProviderConfiguration ovhNetty(ActorSystem system, HttpClient client, String containerUri) {
		return new ProviderConfiguration(OVH_PROVIDER, containerUri,
			DefaultTrackContainerFactory.props(system), NettyTrackDownloader.props(client, new DefaultHttpTrackRequestFactory()),
			(ref) -> !isUrl(ref));
	}
}
