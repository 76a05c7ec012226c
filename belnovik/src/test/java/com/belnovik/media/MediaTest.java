/*
 * Checks, without any actor, how Media.Storage.Util turns refs into keys, files and extensions. It
 * also checks that tracks compare by value and that Model keeps progress only for loads still in
 * flight.
 */
package com.belnovik.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnovik.media.Media.Storage.LoadAborted;
import com.belnovik.media.Media.Storage.Loaded;
import com.belnovik.media.Media.Storage.Util;

import java.io.File;

import org.junit.Test;

public class MediaTest {

    @Test
    public void keysAndFilesOfRefs() {
        // A URL ref maps to a fixed key, while a plain ref is kept as its own key.
        assertEquals("tmkpjy2vbww5ojdw4p2rapfb", Util.keyOf("http://example.com/track.mp3"));
        assertEquals("track-42", Util.keyOf("track-42"));
        File root = new File("store");
        // With no extension given, the file name gets .mp3.
        assertEquals(new File(root, "track-42.mp3"), Util.fileOf(root, "track-42"));
        assertEquals(".aac", Util.extensionOf("http://example.com/a.b/track.aac"));
        // The extension comes from the last path segment, not the host, and a query after the name
        // yields none.
        assertNull(Util.extensionOf("http://example.com/track.mp3?at=1"));
    }

    @Test
    public void tracksWithEqualCuePointsAreEqual() {
        Media.Track one = new Media.Track("k", "u", 1, new Media.CuePoints(new Media.CuePoint(0, 5), null));
        Media.Track two = new Media.Track("k", "u", 1, new Media.CuePoints(new Media.CuePoint(0, 5), null));
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
    }

    @Test
    public void modelKeepsTheProgressOfPendingLoads() {
        Media.Storage.Model model = new Media.Storage.Model();
        model.update(new Loaded("a", 0));
        model.update(new Loaded("b", 0));
        model.update(new Loaded("a", 40));
        assertEquals(Integer.valueOf(40), model.progress("a"));
        model.update(new Loaded("a", 100));
        model.update(new LoadAborted("b"));
        // Progress 100 ends a load and LoadAborted drops one, so neither ref is tracked any more.
        assertNull(model.progress("a"));
        assertNull(model.progress("b"));
    }
}
