/*
 * Static fields start, in textual order, a temp folder, a StorageServer serving it, an actor
 * system, an Apache async client and the Netty client. The static block then starts the Apache
 * client, builds a Spring context over com.belnovik with that client and its request factory
 * registered, and hands the context to AkkaSpring. Any test that touches this class therefore gets
 * a ready setup. The byte builders produce MPEG and ADTS data whose lengths and durations match
 * the constants, and load and answers drive a TrackStorage actor through a TestKit probe.
 */
package com.belnovik.media;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.io.endpoint.Connector;
import com.belnovik.io.endpoint.http.HttpClient;
import com.belnovik.media.actor.ProviderConfiguration;
import com.belnovik.media.actor.TrackStorage;
import com.belnovik.media.utils.CryptoUtil;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;

import stubs.StorageServer;

/**
 * Test data built in code, the stand-in server and the caller's setup, shared by the tests.
 */
public final class Fixtures {

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417 bytes, 418 with the padding bit. */
    public static final int MPEG1_HEADER = 0xFFFB9000;
    /**
     * OR-ing PADDING into a header sets bit 9, the padding bit, which makes the frame one byte
     * longer.
     */
    public static final int PADDING = 0x200;
    /** MPEG-2 Layer III, 64 kbit/s, 22.05 kHz: 208 bytes. */
    public static final int MPEG2_HEADER = 0xFFF38000;
    /** Both frames last 1152 / 44100 = 576 / 22050 s. */
    public static final float FRAME_MS = 1152 * 1000f / 44100;
    /** Length of an ADTS frame built here, and its duration: 1024 samples at 44.1 kHz. */
    public static final int ADTS_LENGTH = 100;
    /**
     * One raw data block per frame: 1024 * 1000 / 44100 ≈ 23.22 ms.
     */
    public static final float ADTS_MS = 1024 * 1000f / 44100;

    public static final File FILES = tempDir();
    public static final StorageServer SERVER = startServer(FILES, 3600);
    public static final ActorSystem SYSTEM = ActorSystem.create("test");
    public static final CloseableHttpAsyncClient CLIENT = HttpAsyncClients.createSystem();
    public static final HttpClient NETTY = new HttpClient(new Connector.Socket(new NioEventLoopGroup()));

    static {
        // The Apache async client must be started before any request goes through it.
        CLIENT.start();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered before scan and refresh, so scanned beans such as RestAgent can be injected
        // with the request factory.
        context.getBeanFactory().registerSingleton("httpAsyncClient", CLIENT);
        context.getBeanFactory().registerSingleton("requestFactory", new HttpComponentsAsyncClientHttpRequestFactory(CLIENT));
        context.scan("com.belnovik");
        context.refresh();
        // Done in the static block so AkkaSpring has its context before any actor is created
        // through it.
        AkkaSpring.get(SYSTEM).initialize(context);
        serve(FILES, "song.mp3", track(40));
        serve(FILES, "note.txt", "not a track".getBytes());
    }

    private Fixtures() {
    }

    public static StorageServer startServer(File files, long tokenTtlSeconds) {
        try {
            // Reads the trust store path from javax.net.ssl.trustStore; if that is unset, new
            // File(null) throws and the failure is rethrown as IllegalStateException.
            StorageServer server = new StorageServer(files, 0, 0,
                    new File(System.getProperty("javax.net.ssl.trustStore")), tokenTtlSeconds);
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String url(StorageServer server, String path) {
        return "http://localhost:" + server.httpPort() + path;
    }

    public static String url(String path) {
        return url(SERVER, path);
    }

    public static File tempDir() {
        try {
            return Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new, not yet created store folder. */
    public static File newRoot() {
        // Each root sits in its own new temp folder, so files written beside it, such as the
        // not-found list one test reads, never mix between tests.
        return new File(tempDir(), "store");
    }

    public static void serve(File files, String name, byte[] content) {
        try {
            Files.write(new File(files, name).toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] frame(int header, int length) {
        // ByteBuffer writes the header big-endian; length must be at least 4 bytes to hold it.
        ByteBuffer frame = ByteBuffer.allocate(length).putInt(header);
        while (frame.hasRemaining()) {
            // 0x55 never equals 0xFF, so no frame body can hold a false sync byte.
            frame.put((byte) 0x55);
        }
        return frame.array();
    }

    /** n MPEG-1 frames, every other one padded. */
    public static byte[] frames(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            // Even frames are 417 bytes and odd ones 418, so frames(40) is 20 * 417 + 20 * 418 =
            // 16700 bytes.
            out.write(i % 2 == 0 ? frame(MPEG1_HEADER, 417) : frame(MPEG1_HEADER | PADDING, 418), 0, 417 + i % 2);
        }
        return out.toByteArray();
    }

    /** An ID3v2 tag whose body looks like a frame header, then n frames. */
    public static byte[] track(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten-byte ID3v2 header with no footer flag and a synchsafe size of 20, so the decoder
        // skips 30 bytes: the header plus the 20-byte frame-like body.
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20};
        out.write(tag, 0, tag.length);
        out.write(frame(MPEG1_HEADER, 20), 0, 20);
        byte[] frames = frames(n);
        out.write(frames, 0, frames.length);
        return out.toByteArray();
    }

    /** n ADTS frames: AAC LC, 44.1 kHz, stereo, no CRC, one raw data block each. */
    public static byte[] adts(int n) {
        ByteBuffer out = ByteBuffer.allocate(n * ADTS_LENGTH);
        for (int i = 0; i < n; i++) {
            // Traced through AdtsFrameDecoder: 0xFF, 0xF1 give the sync with no CRC, and 0x50
            // gives sample rate index 4 (44100 Hz). The next three bytes encode the length 100,
            // and 0xFC gives a raw data block field of 0.
            out.put(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, (byte) (ADTS_LENGTH >> 3),
                    (byte) ((ADTS_LENGTH & 7) << 5 | 0x1F), (byte) 0xFC});
            for (int j = 7; j < ADTS_LENGTH; j++) {
                out.put((byte) 0x55);
            }
        }
        return out.array();
    }

    public static ActorRef storage(File root, ProviderConfiguration primary, ProviderConfiguration secondary) {
        // Each call starts a new TrackStorage actor; the Creator lambda passes the constructor
        // arguments directly.
        return SYSTEM.actorOf(Props.create(TrackStorage.class, () -> new TrackStorage(root, primary, secondary)));
    }

    /**
     * Sends Load(ref) and collects the answers.
     */
    public static List<Object> load(ActorRef storage, TestKit probe, String ref) {
        storage.tell(new Media.Storage.Load(ref), probe.getRef());
        return answers(probe);
    }

    /**
     * Collects the answers up to the Track or LoadAborted that ends a load.
     */
    public static List<Object> answers(TestKit probe) {
        List<Object> answers = new ArrayList<>();
        Object answer;
        do {
            // Fails the test if no message arrives within 15 seconds.
            answer = probe.expectMsgClass(Duration.ofSeconds(15), Object.class);
            answers.add(answer);
        } while (!(answer instanceof Media.Track) && !(answer instanceof Media.Storage.LoadAborted));
        return answers;
    }

    public static Object last(List<Object> answers) {
        // The list is never empty here, since answers always holds the message that ended the
        // load.
        return answers.get(answers.size() - 1);
    }

    public static byte[] read(File file, String key) throws IOException {
        // A null key reads the file as stored; otherwise CryptoUtil decrypts it with the key.
        try (InputStream in = key == null ? new FileInputStream(file) : CryptoUtil.decryptedInputStream(file, key)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
