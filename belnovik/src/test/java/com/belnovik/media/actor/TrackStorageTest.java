/*
 * Drives TrackStorage actors built by Fixtures against the shared StorageServer, or a second one.
 * Each test checks the messages a load sends its observer, what lands in the store folder, and how
 * long steps take. A load answers with Loaded and TrackInfo messages and ends with a Track or a
 * LoadAborted. The tests cover several provider configurations and both HTTP clients, plus
 * encryption, answers from disk, expiry, aborts, fallback to a secondary provider, retries and the
 * space limit.
 */
package com.belnovik.media.actor;

import static com.belnovik.media.Fixtures.ADTS_MS;
import static com.belnovik.media.Fixtures.CLIENT;
import static com.belnovik.media.Fixtures.FRAME_MS;
import static com.belnovik.media.Fixtures.NETTY;
import static com.belnovik.media.Fixtures.SYSTEM;
import static com.belnovik.media.Fixtures.adts;
import static com.belnovik.media.Fixtures.answers;
import static com.belnovik.media.Fixtures.frames;
import static com.belnovik.media.Fixtures.last;
import static com.belnovik.media.Fixtures.load;
import static com.belnovik.media.Fixtures.newRoot;
import static com.belnovik.media.Fixtures.read;
import static com.belnovik.media.Fixtures.serve;
import static com.belnovik.media.Fixtures.startServer;
import static com.belnovik.media.Fixtures.storage;
import static com.belnovik.media.Fixtures.track;
import static com.belnovik.media.Fixtures.url;
import static com.belnovik.media.Media.Storage.Util.fileOf;
import static com.belnovik.media.Media.Storage.Util.keyOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.media.Fixtures;
import com.belnovik.media.Media;
import com.belnovik.media.Media.Storage.AbortLoad;
import com.belnovik.media.Media.Storage.Load;
import com.belnovik.media.Media.Storage.LoadAborted;
import com.belnovik.media.Media.Storage.LoadError;
import com.belnovik.media.Media.Storage.Loaded;
import com.belnovik.media.Media.Storage.TrackInfo;
import com.belnovik.media.track.DefaultHttpTrackRequestFactory;
import com.belnovik.media.utils.MediaUtil;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stubs.StorageServer;

public class TrackStorageTest {

    /**
     * (long) (40 * 26.122...) truncates to 1044 ms, the value the Track durations below are
     * compared with.
     */
    private static final long SONG_MS = (long) (40 * FRAME_MS);

    /**
     * JUnit builds a new test instance for each test, so each test gets its own probe and no stray
     * message carries over.
     */
    private final TestKit probe = new TestKit(SYSTEM);

    @Test
    public void webTrackIsStoredAsItsFramesWithItsDuration() throws Exception {
        File root = newRoot();
        ActorRef storage = storage(root, ProviderConfiguration.webConfiguration(SYSTEM), null);
        String url = url("/web/song.mp3");

        List<Object> answers = load(storage, probe, url);

        // A download starts with Loaded at 0, then TrackInfo with the full download length: 30 tag
        // bytes plus 16700 frame bytes.
        assertEquals(0, ((Loaded) answers.get(0)).progress);
        assertEquals(track(40).length, ((TrackInfo) answers.get(1)).length);
        int progress = 0;
        // Every message between TrackInfo and the final Track must be a Loaded with strictly
        // rising progress, ending at 100.
        for (Object loaded : answers.subList(2, answers.size() - 1)) {
            assertTrue(((Loaded) loaded).progress > progress);
            progress = ((Loaded) loaded).progress;
        }
        assertEquals(100, progress);
        assertEquals(new Media.Track(url, url, SONG_MS), last(answers));
        assertArrayEquals(frames(40), read(fileOf(root, url), null));
        // The duration is also read back from the stored file under the ref's key.
        assertEquals(SONG_MS, MediaUtil.loadMediaDuration(root.getPath(), keyOf(url)));

        List<Object> missing = load(storage, probe, url("/web/missing.mp3"));
        // The second answer carries the one shared not-found instance, and the load then ends
        // aborted.
        assertSame(TrackDownloader.HttpNotFoundException.SINGLETON, ((LoadError) missing.get(1)).cause);
        assertTrue(last(missing) instanceof LoadAborted);
    }

    @Test
    public void containerTrackLoadsWithANewTokenAfterTheOldExpired() throws Exception {
        File files = Fixtures.tempDir();
        serve(files, "song.mp3", track(40));
        // This server's tokens live for 1 second.
        StorageServer server = startServer(files, 1);
        try {
            ActorRef storage = storage(newRoot(),
                    ProviderConfiguration.rackspaceConfiguration(url(server, "/container"), SYSTEM), null);
            // Sleeping well past the 1 s lifetime means any token taken before the load has
            // expired.
            Thread.sleep(2500);
            assertEquals(new Media.Track("song", "song", SONG_MS), last(load(storage, probe, "song")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void azureTrackLoadsWithASignedRequest() {
        ActorRef storage = storage(newRoot(), ProviderConfiguration.azureConfiguration(url("/azure"), SYSTEM), null);
        assertEquals(new Media.Track("song", "song", SONG_MS), last(load(storage, probe, "song")));
    }

    @Test
    public void ovhNettyTrackLoadsWithTheToken() throws Exception {
        File root = newRoot();
        ActorRef storage = storage(root, ProviderConfiguration.ovhNetty(SYSTEM, NETTY, url("/container")), null);
        assertEquals(new Media.Track("song", "song", SONG_MS), last(load(storage, probe, "song")));
        assertArrayEquals(frames(40), read(fileOf(root, "song"), null));
    }

    @Test
    public void encryptedTrackIsStoredEncrypted() throws Exception {
        String container = url("/container");
        // The Apache-based and the Netty-based downloader both run with the same key.
        for (Props downloader : Arrays.asList(
                Props.create(EncryptedTrackDownloader.class, CLIENT, "secret"),
                NettyTrackDownloader.props(NETTY, new DefaultHttpTrackRequestFactory(null, "secret")))) {
            File root = newRoot();
            ActorRef storage = storage(root, new ProviderConfiguration(ProviderConfiguration.OVH_PROVIDER, container,
                    DefaultTrackContainerFactory.props(SYSTEM), downloader), null);

            assertEquals(new Media.Track("song", "song", SONG_MS), last(load(storage, probe, "song")));
            File stored = fileOf(root, "song");
            // The stored bytes differ from the plain frames but decrypt with the key to exactly
            // those frames, and the duration is read through the same key.
            assertFalse(Arrays.equals(frames(40), read(stored, null)));
            assertArrayEquals(frames(40), read(stored, "secret"));
            assertEquals(SONG_MS, MediaUtil.mediaDuration(stored.getPath(), ".mp3", "secret"));
        }
    }

    @Test
    public void storedTracksAreAnsweredFromDisk() throws Exception {
        File root = newRoot();
        assertTrue(root.mkdirs());
        // A leftover .part file, which the assertion below expects to be gone.
        File part = new File(root, "left.mp3.part");
        assertTrue(part.createNewFile());
        String aac = url("/web/stored.aac");
        // 50 ADTS frames of 100 bytes go straight into the store, so the load needs no download.
        Files.write(fileOf(root, aac, ".aac").toPath(), adts(50));
        ActorRef storage = storage(root, ProviderConfiguration.webConfiguration(SYSTEM), null);

        List<Object> answers = load(storage, probe, aac);
        // An answer from disk is four messages: here, TrackInfo gives the file length of 5000,
        // Loaded is at 100, and the Track lasts (long) (50 * 23.22) = 1160 ms.
        assertEquals(4, answers.size());
        assertEquals(50 * 100, ((TrackInfo) answers.get(1)).length);
        assertEquals(100, ((Loaded) answers.get(2)).progress);
        assertEquals(new Media.Track(aac, aac, (long) (50 * ADTS_MS)), answers.get(3));
        assertFalse(part.exists());

        String url = url("/web/song.mp3");
        // The first load downloads the song; the second must be answered from disk with the same
        // four messages.
        load(storage, probe, url);
        answers = load(storage, probe, url);
        assertEquals(4, answers.size());
        assertEquals(new Media.Track(url, url, SONG_MS), answers.get(3));
    }

    @Test
    public void expiredTrackIsCheckedWithTheContainer() throws Exception {
        File root = newRoot();
        assertTrue(root.mkdirs());
        // A modification time a day back makes both files old enough to be checked again.
        long old = System.currentTimeMillis() - 24 * 3600 * 1000;
        for (String ref : new String[] {"song", "gone"}) {
            Files.write(fileOf(root, ref).toPath(), frames(40));
            assertTrue(fileOf(root, ref).setLastModified(old));
        }
        ActorRef storage = storage(root, ProviderConfiguration.ovhConfiguration(url("/container"), SYSTEM, true), null);

        List<Object> answers = load(storage, probe, "song");
        assertEquals(new Media.Track("song", "song", SONG_MS), last(answers));
        // song still exists in the container, so the load refreshes the file's modification time.
        assertTrue(fileOf(root, "song").lastModified() > old);

        answers = load(storage, probe, "gone");
        // gone is not in the container: the first answer is the not-found error, and the load ends
        // aborted.
        assertSame(TrackDownloader.HttpNotFoundException.SINGLETON, ((LoadError) answers.get(0)).cause);
        assertTrue(last(answers) instanceof LoadAborted);
    }

    @Test
    public void abortEndsTheLoadForItsObserverOnly() throws Exception {
        // The load under /none does not finish on its own before the abort, so its observer sees
        // only Loaded and then LoadAborted.
        ActorRef waiting = storage(newRoot(), ProviderConfiguration.ovhConfiguration(url("/none"), SYSTEM), null);
        waiting.tell(new Load("song"), probe.getRef());
        waiting.tell(new AbortLoad("song"), probe.getRef());
        assertEquals(Arrays.asList(Loaded.class, LoadAborted.class), classes(answers(probe)));

        ActorRef storage = storage(newRoot(), ProviderConfiguration.ovhConfiguration(url("/container"), SYSTEM), null);
        TestKit other = new TestKit(SYSTEM);
        storage.tell(new Load("song"), probe.getRef());
        storage.tell(new Load("song"), other.getRef());
        // Two observers share one load: the abort from probe ends only probe's wait, while other
        // still gets the Track.
        storage.tell(new AbortLoad("song"), probe.getRef());
        assertTrue(last(answers(probe)) instanceof LoadAborted);
        assertEquals(new Media.Track("song", "song", SONG_MS), last(answers(other)));

        // An abort that comes while a failed attempt waits 500 ms for its retry.
        for (ProviderConfiguration web : Arrays.asList(
                ProviderConfiguration.webConfiguration(SYSTEM), ProviderConfiguration.webNetty(NETTY))) {
            storage = storage(newRoot(), web, null);
            storage.tell(new Load(url("/web/note.txt")), probe.getRef());
            probe.expectMsgClass(Loaded.class);
            Thread.sleep(300);
            storage.tell(new AbortLoad(url("/web/note.txt")), probe.getRef());
            // A LoadError is sent only after the last attempt, so the aborted load answers with
            // nothing but LoadAborted.
            assertEquals(Arrays.asList(LoadAborted.class), classes(answers(probe)));
        }
    }

    @Test
    public void notFoundOnThePrimaryLoadsFromTheSecondary() throws Exception {
        File files = Fixtures.tempDir();
        serve(files, "elsewhere.mp3", track(10));
        StorageServer backup = startServer(files, 3600);
        try {
            File root = newRoot();
            ProviderConfiguration primary = new ProviderConfiguration(ProviderConfiguration.OVH_PROVIDER,
                    url("/container"), DefaultTrackContainerFactory.props(SYSTEM), DefaultTrackDownloader.props(SYSTEM),
                    null, true, ref -> true);
            ProviderConfiguration secondary =
                    ProviderConfiguration.rackspaceConfiguration(url(backup, "/container"), SYSTEM);

            List<Object> answers = load(storage(root, primary, secondary), probe, "elsewhere");
            // Ten frames give (long) (10 * 26.12) = 261 ms.
            assertEquals(new Media.Track("elsewhere", "elsewhere", (long) (10 * FRAME_MS)), last(answers));
            // The ref missing on the primary is written, followed by a newline, to the not-found
            // file beside the store folder.
            assertEquals("elsewhere\n", new String(read(new File(root.getParentFile(), "ovh_not_found"), null)));
        } finally {
            backup.stop();
        }
    }

    @Test
    public void refsThatNoProviderTakesAreErrors() {
        ActorRef storage = storage(newRoot(), ProviderConfiguration.webConfiguration(SYSTEM), null);
        storage.tell(new Load("song"), probe.getRef());
        // A ref that is no URL fits no web provider, and the cause is the shared
        // UNSUPPORTED_URI_EXCEPTION.
        assertSame(TrackStorage.UNSUPPORTED_URI_EXCEPTION, probe.expectMsgClass(LoadError.class).cause);
        storage.tell(new Load("bad%ref"), probe.getRef());
        // A ref holding a stray percent sign fails with an IllegalArgumentException.
        assertTrue(probe.expectMsgClass(LoadError.class).cause instanceof IllegalArgumentException);
    }

    @Test
    public void failedDownloadsAreTriedThreeTimes() throws Exception {
        long start = System.currentTimeMillis();
        ActorRef storage = storage(newRoot(), ProviderConfiguration.webConfiguration(SYSTEM), null);
        List<Object> answers = load(storage, probe, url("/web/note.txt"));
        // The LoadError comes just before the message that ends the load.
        LoadError error = (LoadError) answers.get(answers.size() - 2);
        assertTrue(error.cause.getMessage().startsWith("Unexpected content type"));
        // Retries wait 500 ms, then 1000 ms.
        assertTrue(System.currentTimeMillis() - start >= 1500);

        int port;
        // A port freed at once refuses the connection, as in HttpClientTest.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        storage = storage(newRoot(), ProviderConfiguration.webNetty(NETTY), null);
        start = System.currentTimeMillis();
        answers = load(storage, probe, "http://localhost:" + port + "/song.mp3");
        assertTrue(((LoadError) answers.get(answers.size() - 2)).cause instanceof ConnectException);
        // The Netty downloader keeps the same three attempts and the same waits.
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void spaceLimiterDeletesTheOldestFiles() throws Exception {
        File root = newRoot();
        assertTrue(root.mkdirs());
        for (int i = 0; i < 5; i++) {
            File file = new File(root, "old" + i);
            // Five 300,000-byte files, 1,500,000 bytes in all, aged from 5 minutes down to 1, so
            // old0 is the oldest.
            Files.write(file.toPath(), new byte[300_000]);
            assertTrue(file.setLastModified(System.currentTimeMillis() - (5 - i) * 60_000));
        }
        // com.belnovik.media.space.limit.max caps the limit at 1 MB: the store is cut to 768 KB.
        storage(root, ProviderConfiguration.webConfiguration(SYSTEM), null);
        // The limiter acts on its own after the storage starts, so the test polls until old2 is
        // gone.
        probe.awaitCond(() -> !new File(root, "old2").exists());
        String[] left = root.list();
        Arrays.sort(left);
        // Deleting old0 to old2 leaves 600,000 bytes, under 768 KB, while two deletions would
        // leave 900,000, still over, so only old3 and old4 remain.
        assertArrayEquals(new String[] {"old3", "old4"}, left);
    }

    private static List<Class<?>> classes(List<Object> answers) {
        Class<?>[] classes = answers.stream().map(Object::getClass).toArray(Class<?>[]::new);
        return Arrays.asList(classes);
    }
}
