/*
 * Each HTTP test sends a full GET through the shared Fixtures.NETTY client to the StorageServer
 * that Fixtures starts, and waits up to ten seconds on the returned future. It then checks the
 * status, headers and raw body, or the failure cause. The last test instead drives a TrackStorage
 * actor whose downloads go through that same client.
 */
package com.belnovik.io.endpoint.http;

import static com.belnovik.media.Fixtures.FILES;
import static com.belnovik.media.Fixtures.FRAME_MS;
import static com.belnovik.media.Fixtures.NETTY;
import static com.belnovik.media.Fixtures.SYSTEM;
import static com.belnovik.media.Fixtures.frames;
import static com.belnovik.media.Fixtures.last;
import static com.belnovik.media.Fixtures.load;
import static com.belnovik.media.Fixtures.newRoot;
import static com.belnovik.media.Fixtures.read;
import static com.belnovik.media.Fixtures.serve;
import static com.belnovik.media.Fixtures.storage;
import static com.belnovik.media.Fixtures.track;
import static com.belnovik.media.Fixtures.url;
import static com.belnovik.media.Media.Storage.Util.fileOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import akka.testkit.javadsl.TestKit;

import com.belnovik.media.Media;
import com.belnovik.media.actor.ProviderConfiguration;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HttpClientTest {

    @Test
    public void executeGivesTheWholeResponseAfterRedirects() throws Exception {
        // Both paths must give the same 200 answer with the file's body, so the client has to
        // follow the redirect through to the file.
        for (String path : new String[] {"/web/song.mp3", "/redirect/song.mp3"}) {
            FullHttpResponse response = NETTY.execute(get(url(path))).get(10, TimeUnit.SECONDS);
            assertEquals(HttpResponseStatus.OK, response.status());
            assertEquals("audio/mpeg", response.headers().getAndConvert(HttpHeaderNames.CONTENT_TYPE));
            byte[] body = new byte[response.content().readableBytes()];
            response.content().readBytes(body);
            // The client returns the file byte for byte, ID3 tag included, unlike the store, which
            // keeps only the frames.
            assertArrayEquals(track(40), body);
            // The response holds a reference-counted buffer, released once it has been checked.
            response.release();
        }
    }

    @Test
    public void escapedAndEmptyPathsGiveValidRequestLines() throws Exception {
        // The file name holds a space, which the request below sends as %20.
        serve(FILES, "my song.mp3", track(40));
        FullHttpResponse response = NETTY.execute(get(url("/web/my%20song.mp3"))).get(10, TimeUnit.SECONDS);
        assertEquals(HttpResponseStatus.OK, response.status());
        assertEquals(track(40).length, response.content().readableBytes());
        response.release();
        // The stand-in serves nothing at "/", so a valid request line gets its 404.
        response = NETTY.execute(get(url(""))).get(10, TimeUnit.SECONDS);
        assertEquals(HttpResponseStatus.NOT_FOUND, response.status());
        response.release();
    }

    @Test
    public void refusedConnectionFailsTheFuture() throws Exception {
        int port;
        // Binding port 0 yields a free port; closing the socket at once leaves nothing listening
        // there, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Future<FullHttpResponse> future = NETTY.execute(get("http://localhost:" + port + "/song.mp3"));
        // await only reports completion, not success; the outcome is checked separately.
        assertTrue(future.await(10, TimeUnit.SECONDS));
        assertFalse(future.isSuccess());
        assertTrue(future.cause() instanceof ConnectException);
    }

    @Test
    public void webNettyTrackIsStoredAsItsFrames() throws Exception {
        File root = newRoot();
        String url = url("/web/song.mp3");
        // last picks the Track that ends the load; its duration is 40 frames of FRAME_MS,
        // truncated to 1044 ms.
        Object track = last(load(storage(root, ProviderConfiguration.webNetty(NETTY), null), new TestKit(SYSTEM), url));
        assertEquals(new Media.Track(url, url, (long) (40 * FRAME_MS)), track);
        // The stored file holds only the 40 frames, without the tag that heads the download.
        assertArrayEquals(frames(40), read(fileOf(root, url), null));
    }

    private static DefaultFullHttpRequest get(String url) {
        return new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, url);
    }
}
