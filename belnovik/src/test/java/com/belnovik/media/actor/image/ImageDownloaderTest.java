/*
 * Drives an ImageDownloader actor with Load messages for URLs served by the test fixtures and
 * checks both its replies and the files it leaves in a new root. A stored image is kept under
 * keyOf(url) with its content type beside it as metadata. A repeat Load still succeeds after the
 * served file is deleted. A text file, an unserved file and an unwritable target each end in
 * LoadError.
 */
package com.belnovik.media.actor.image;

import static com.belnovik.media.Fixtures.FILES;
import static com.belnovik.media.Fixtures.SYSTEM;
import static com.belnovik.media.Fixtures.newRoot;
import static com.belnovik.media.Fixtures.read;
import static com.belnovik.media.Fixtures.serve;
import static com.belnovik.media.Fixtures.url;
import static com.belnovik.media.Media.Storage.Util.keyOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.media.Media.Storage.Load;
import com.belnovik.media.Media.Storage.LoadError;
import com.belnovik.media.actor.image.ImageDownloader.ImageLoaded;
import com.belnovik.media.utils.MediaUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

public class ImageDownloaderTest {

    @Test
    public void imagesAreStoredWithTheirTypeAndAnsweredFromDisk() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        serve(FILES, "picture.png", png);
        File root = newRoot();
        ActorRef images = SYSTEM.actorOf(Props.create(ImageDownloader.class, root));
        TestKit probe = new TestKit(SYSTEM);
        String url = url("/web/picture.png");

        images.tell(new Load(url), probe.getRef());
        assertEquals("image/png", probe.expectMsgClass(Duration.ofSeconds(10), ImageLoaded.class).contentType);
        assertArrayEquals(png, read(new File(root, keyOf(url)), null));
        // loadMetadata reads the type back from the root under the same key; the last step shows
        // it is kept in keyOf(url) + ".meta".
        assertEquals("image/png", MediaUtil.loadMetadata(root, keyOf(url)));

        // The served copy is removed, so the second Load can only be answered from what the actor
        // already holds.
        assertTrue(new File(FILES, "picture.png").delete());
        images.tell(new Load(url), probe.getRef());
        assertEquals(url, probe.expectMsgClass(ImageLoaded.class).uri);

        // Neither URL may yield an image: each Load must end in a LoadError carrying that same
        // URI.
        for (String other : new String[] {url("/web/note.txt"), url("/web/missing.png")}) {
            images.tell(new Load(other), probe.getRef());
            assertEquals(other, probe.expectMsgClass(Duration.ofSeconds(10), LoadError.class).uri);
        }

        // The image file can't be written: a link into a missing folder stands in its place.
        String drawing = url("/web/drawing.png");
        serve(FILES, "drawing.png", png);
        Files.createSymbolicLink(new File(root, keyOf(drawing)).toPath(), new File(root, "missing/drawing").toPath());
        images.tell(new Load(drawing), probe.getRef());
        assertEquals(drawing, probe.expectMsgClass(Duration.ofSeconds(10), LoadError.class).uri);
        // A failed image write must leave no metadata behind either.
        assertFalse(new File(root, keyOf(drawing) + ".meta").exists());
    }
}
