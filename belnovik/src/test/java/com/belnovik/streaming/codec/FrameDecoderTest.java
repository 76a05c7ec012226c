/*
 * Checks the Netty frame decoders for MP3 and ADTS by the bytes they emit as frames and the
 * durations those frames add up to. The decode helper writes a stream in 100-byte chunks, then
 * drains and releases the frames after each write and keeps their bytes. The tests use this to
 * exercise frames split across writes, junk between frames, cut final frames, reserved header
 * fields and a trailing ID3v1 tag. The last test checks MediaUtil.mediaDuration on plain and
 * password-encrypted files.
 */
package com.belnovik.streaming.codec;

import static com.belnovik.media.Fixtures.ADTS_LENGTH;
import static com.belnovik.media.Fixtures.ADTS_MS;
import static com.belnovik.media.Fixtures.FRAME_MS;
import static com.belnovik.media.Fixtures.MPEG1_HEADER;
import static com.belnovik.media.Fixtures.MPEG2_HEADER;
import static com.belnovik.media.Fixtures.adts;
import static com.belnovik.media.Fixtures.frame;
import static com.belnovik.media.Fixtures.frames;
import static com.belnovik.media.Fixtures.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belnovik.media.Fixtures;
import com.belnovik.media.utils.CryptoUtil;
import com.belnovik.media.utils.MediaUtil;
import com.belnovik.streaming.codec.mp3.Mp3Frame;
import com.belnovik.streaming.codec.mp3.Mp3FrameDecoder;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrame;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrameDecoder;

import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Function;

import org.junit.Test;

public class FrameDecoderTest {

    /**
     * None of these bytes appear in any expected output, so a decoder must skip them and resync on
     * the next frame.
     */
    private static final byte[] JUNK = {0x00, (byte) 0xFF, 0x12, (byte) 0xFF, (byte) 0xE2, 0x00, 0x00, 0x00};

    @Test
    public void mp3DecoderKeepsWholeFramesOnlyAcrossChunks() {
        byte[] mpeg2 = frame(MPEG2_HEADER, 208);
        // Only 300 of the frame's 417 bytes, placed at the end of the stream, so the frame never
        // completes and is not emitted.
        byte[] cut = Arrays.copyOf(frame(MPEG1_HEADER, 417), 300);
        byte[] stream = concat(track(3), JUNK, mpeg2, frames(1), cut);

        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        float duration = decode(new Mp3FrameDecoder(), stream, (Mp3Frame f) -> f.getDuration(), kept);

        assertArrayEquals(concat(frames(3), mpeg2, frames(1)), kept.toByteArray());
        // Each of the five kept frames, the MPEG-2 one included, is expected to last FRAME_MS.
        assertEquals(5 * FRAME_MS, duration, 0.01);
    }

    @Test
    public void mp3HeadersWithReservedOrFreeFieldsAreNoFrames() {
        for (int header : new int[] {
                MPEG1_HEADER & ~0x180000 | 0x080000, // reserved version
                MPEG1_HEADER & ~0x060000, // reserved layer
                MPEG1_HEADER & ~0xF000, // free bitrate
                MPEG1_HEADER | 0xF000, // bad bitrate
                MPEG1_HEADER | 0x0C00}) { // reserved sample rate
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            decode(new Mp3FrameDecoder(), frame(header, 417),
                    (Mp3Frame f) -> f.getDuration(), kept);
            // Each header differs from MPEG1_HEADER only in the masked bits, so any kept byte
            // means that field was accepted; the hex in the message names the failing case.
            assertEquals(Integer.toHexString(header), 0, kept.size());
        }
    }

    @Test
    public void mp3Id3v1TagAtTheEndIsDropped() {
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        // The copied frame start inside the tag gives the decoder a header to sync on, yet the
        // whole 128-byte tag must still be dropped.
        System.arraycopy(frame(MPEG1_HEADER, 20), 0, tag, 3, 20);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        decode(new Mp3FrameDecoder(), concat(frames(2), tag), (Mp3Frame f) -> f.getDuration(), kept);
        assertArrayEquals(frames(2), kept.toByteArray());
    }

    @Test
    public void adtsDecoderSumsFrameDurations() {
        byte[] twoBlocks = Arrays.copyOf(adts(1), ADTS_LENGTH);
        // Byte 6 of an ADTS header ends in the raw data block count minus one, and 0xFD sets that
        // count to 1, so this frame holds two blocks. The sum is 2 for adts(2), 2 for this frame
        // and 0 for the cut 50-byte frame, giving 4 * ADTS_MS over 3 kept frames.
        twoBlocks[6] = (byte) 0xFD;
        byte[] stream = concat(adts(2), JUNK, twoBlocks, Arrays.copyOf(adts(1), 50));

        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        float duration = decode(new AdtsFrameDecoder(), stream, (AdtsFrame f) -> f.duration(), kept);

        assertEquals(3 * ADTS_LENGTH, kept.size());
        assertEquals(4 * ADTS_MS, duration, 0.01);
    }

    @Test
    public void mediaDurationOfPlainAndEncryptedFiles() throws Exception {
        File dir = Fixtures.tempDir();
        File mp3 = new File(dir, "a.mp3");
        Files.write(mp3.toPath(), track(100));
        File aac = new File(dir, "a.aac");
        Files.write(aac.toPath(), adts(50));
        File encrypted = new File(dir, "b.mp3");
        try (OutputStream out = CryptoUtil.encryptedOutputStream(encrypted, "secret")) {
            out.write(track(100));
        }

        // The expected values are the float sums cast to long, which drops any fraction; the
        // encrypted file is read with the password it was written with.
        assertEquals((long) (100 * FRAME_MS), MediaUtil.mediaDuration(mp3.getPath(), ".mp3", null));
        assertEquals((long) (100 * FRAME_MS), MediaUtil.mediaDuration(encrypted.getPath(), ".mp3", "secret"));
        assertEquals((long) (50 * ADTS_MS), MediaUtil.mediaDuration(aac.getPath(), ".aac", null));
    }

    /**
     * Writes the stream in chunks of 100 bytes, keeps the frames' bytes and sums their durations.
     */
    private static <F extends ByteBufHolder> float decode(ChannelHandler decoder, byte[] stream,
                                                          Function<F, Float> duration, ByteArrayOutputStream kept) {
        EmbeddedChannel channel = new EmbeddedChannel(decoder);
        float sum = 0;
        for (int i = 0; i < stream.length; i += 100) {
            // The last chunk takes what is left, e.g. a 250-byte stream goes in as 100, 100 and 50
            // bytes, so frames often straddle two writes.
            channel.writeInbound(Unpooled.wrappedBuffer(stream, i, Math.min(100, stream.length - i)));
            F frame;
            while ((frame = channel.readInbound()) != null) {
                sum += duration.apply(frame);
                byte[] bytes = new byte[frame.content().readableBytes()];
                frame.content().readBytes(bytes);
                kept.write(bytes, 0, bytes.length);
                frame.release();
            }
        }
        // finish closes the channel; any frames produced at that point are not read, so they add
        // nothing to the sum or to kept.
        channel.finish();
        return sum;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
