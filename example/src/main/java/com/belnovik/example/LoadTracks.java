/*
 * Builds an actor system, a Spring context holding an Apache async HTTP client, and a Netty
 * HttpClient. It then picks a provider configuration from the second argument and starts a
 * TrackStorage over the media root. Each ref is sent as a Load with a Printer actor as sender. The
 * main thread waits on a latch that the printer releases once every ref has ended with a Track,
 * LoadError or LoadAborted, then shuts everything down.
 */
package com.belnovik.example;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.Media;
import com.belnovik.media.Media.Storage.Load;
import com.belnovik.media.Media.Storage.LoadAborted;
import com.belnovik.media.Media.Storage.LoadError;
import com.belnovik.media.Media.Storage.Loaded;
import com.belnovik.media.Media.Storage.TrackInfo;
import com.belnovik.media.actor.ProviderConfiguration;
import com.belnovik.media.actor.TrackStorage;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;

/**
 * Loads tracks through a TrackStorage and prints what comes back.
 *
 * Usage: LoadTracks <media-root> <provider> <container-uri or -> <ref>...
 * where provider is web, web-netty, rackspace, ovh, ovh-netty or azure.
 */
public class LoadTracks {

    public static void main(String[] args) throws Exception {
        // Three fixed arguments plus at least one ref are needed; otherwise the usage is printed
        // and the process exits with status 2.
        if (args.length < 4) {
            System.err.println("Usage: LoadTracks <media-root> <web|web-netty|rackspace|ovh|ovh-netty|azure> "
                    + "<container-uri or -> <ref>...");
            System.exit(2);
        }
        File root = new File(args[0]);
        String containerUri = args[2];
        List<String> refs = Arrays.asList(args).subList(3, args.length);

        ActorSystem system = ActorSystem.create("example");
        CloseableHttpAsyncClient client = HttpAsyncClients.createSystem();
        client.start();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Both singletons are registered before scan and refresh, so beans found under
        // com.belnovik can be wired with this client and request factory.
        context.getBeanFactory().registerSingleton("httpAsyncClient", client);
        context.getBeanFactory().registerSingleton("requestFactory", new HttpComponentsAsyncClientHttpRequestFactory(client));
        context.scan("com.belnovik");
        context.refresh();
        AkkaSpring.get(system).initialize(context);
        NioEventLoopGroup group = new NioEventLoopGroup();
        HttpClient httpClient = new HttpClient(new Connector.Socket(group));

        ProviderConfiguration web = ProviderConfiguration.webConfiguration(system);
        ProviderConfiguration primary;
        switch (args[1]) {
            // web and web-netty clear web, so they have no secondary; every other provider keeps
            // the web configuration as its secondary.
            case "web": primary = web; web = null; break;
            case "web-netty": primary = ProviderConfiguration.webNetty(httpClient); web = null; break;
            case "rackspace": primary = ProviderConfiguration.rackspaceConfiguration(containerUri, system); break;
            case "ovh": primary = ProviderConfiguration.ovhConfiguration(containerUri, system); break;
            case "ovh-netty": primary = ProviderConfiguration.ovhNetty(system, httpClient, containerUri); break;
            case "azure": primary = ProviderConfiguration.azureConfiguration(containerUri, system); break;
            default: throw new IllegalArgumentException("Unknown provider: " + args[1]);
        }
        // web is assigned in the switch, so it is not effectively final and can't be captured by
        // the Props lambda below; secondary is a copy that can be. primary is assigned once on
        // every path, so it can be captured as it is.
        ProviderConfiguration secondary = web;
        ActorRef storage = system.actorOf(Props.create(TrackStorage.class,
                () -> new TrackStorage(root, primary, secondary)), "storage");

        CountDownLatch done = new CountDownLatch(1);
        ActorRef printer = system.actorOf(Props.create(Printer.class, () -> new Printer(refs.size(), done)));
        // Each Load names the printer as sender, so whatever the storage sends back to the sender
        // reaches the printer, not main.
        refs.forEach(ref -> storage.tell(new Load(ref), printer));

        // Blocks until the printer has seen every ref end; if a ref never ends, main waits for
        // ever.
        done.await();
        system.terminate();
        group.shutdownGracefully();
        context.close();
        client.close();
    }

    /**
     * Prints each message and counts down once every ref has ended.
     */
    static final class Printer extends UntypedActor {
        private final int refs;
        private final CountDownLatch done;
        /**
         * URIs that have ended; being a Set, a URI that ends twice counts once.
         */
        private final Set<String> ended = new HashSet<>();

        Printer(int refs, CountDownLatch done) {
            this.refs = refs;
            this.done = done;
        }

        @Override
        public void onReceive(Object message) {
            if (message instanceof Loaded) {
                System.out.println("Loaded " + ((Loaded) message).uri + " " + ((Loaded) message).progress);
            } else if (message instanceof TrackInfo) {
                System.out.println("TrackInfo " + ((TrackInfo) message).uri + " " + ((TrackInfo) message).length);
            } else if (message instanceof Media.Track) {
                Media.Track track = (Media.Track) message;
                System.out.println("Track " + track.uri + " " + track.duration + " ms");
                end(track.uri);
            } else if (message instanceof LoadError) {
                System.out.println("LoadError " + ((LoadError) message).uri + " " + ((LoadError) message).cause);
                end(((LoadError) message).uri);
            } else if (message instanceof LoadAborted) {
                System.out.println("LoadAborted " + ((LoadAborted) message).uri);
                end(((LoadAborted) message).uri);
            } else {
                // Other messages go to Akka's unhandled handling, which publishes them as
                // UnhandledMessage on the event stream.
                unhandled(message);
            }
        }

        private void end(String uri) {
            ended.add(uri);
            // Equality holds once, when the ended set reaches the number of refs given, so the
            // latch counts down a single time.
            if (ended.size() == refs) {
                done.countDown();
            }
        }
    }
}
