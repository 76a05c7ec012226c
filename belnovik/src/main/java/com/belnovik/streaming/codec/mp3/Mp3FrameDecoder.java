/*
 * Scans the cumulated input for the 11-bit frame sync and validates each header with frameLength.
 * Each complete frame is emitted as its own buffer, with its sample count and sample rate. Tags
 * are not parsed; their length goes into skip, which persists across decode calls, so a tag longer
 * than the bytes received so far is dropped as more input arrives. A byte that starts neither a
 * tag nor a valid header is dropped on its own, one at a time, until the stream lines up again.
 */
package com.belnovik.streaming.codec.mp3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Splits an MPEG audio stream (MPEG 1, 2 and 2.5; Layers I, II and III) into {@link Mp3Frame}s.
 * ID3v2 and ID3v1 tags and any other bytes between frames are dropped, as is an incomplete
 * frame at the end.
 */
public class Mp3FrameDecoder extends ByteToMessageDecoder {

    private static final int HEADER_LENGTH = 4;
    private static final int ID3V2_HEADER_LENGTH = 10;
    private static final int ID3V1_LENGTH = 128;

    private static final int MPEG_1 = 3;
    private static final int LAYER_1 = 3;
    private static final int LAYER_3 = 1;

    /** Bitrates in kbit/s by [MPEG 1 ? 0 : 1][layer index][bitrate index]. */
    private static final int[][][] BITRATES = {
            {
                    {},
                    {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                    {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}
            },
            {
                    {},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                    {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}
            }
    };

    /** Sample rates in Hz by [version index][sample rate index]. */
    private static final int[][] SAMPLE_RATES = {
            {11025, 12000, 8000},
            {},
            {22050, 24000, 16000},
            {44100, 48000, 32000}
    };

    /** Bytes still to drop from a tag. */
    private long skip;

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) {
        while (true) {
            // Tag bytes may span several reads: drop what is buffered and return until the whole
            // count is gone.
            if (skip > 0) {
                final int dropped = (int) Math.min(skip, in.readableBytes());
                in.skipBytes(dropped);
                skip -= dropped;
                if (skip > 0) {
                    return;
                }
            }

            // Four bytes cover both a frame header and the three-byte tag markers checked next.
            if (in.readableBytes() < HEADER_LENGTH) {
                return;
            }

            final int index = in.readerIndex();
            if (startsWith(in, index, 'I', 'D', '3')) {
                if (in.readableBytes() < ID3V2_HEADER_LENGTH) {
                    return;
                }
                // The tag size is the ten-byte header plus the synchsafe size in bytes 6 to 9,
                // plus ten more when flag bit 0x10 marks a footer. For the tag in Fixtures.track,
                // the bytes 0,0,0,20 give 10 + 20 = 30.
                skip = ID3V2_HEADER_LENGTH + syncSafe(in, index + 6)
                        + ((in.getByte(index + 5) & 0x10) != 0 ? ID3V2_HEADER_LENGTH : 0);
                continue;
            }
            if (startsWith(in, index, 'T', 'A', 'G')) {
                skip = ID3V1_LENGTH;
                continue;
            }

            final int header = in.getInt(index);
            final int length = frameLength(header);
            if (length <= 0) {
                // Not a frame header: move on by one byte and look for a sync again.
                in.skipBytes(1);
                continue;
            }
            if (in.readableBytes() < length) {
                // Incomplete frame: leave the bytes in place so the next call, with more input,
                // tries the same header again.
                return;
            }

            final int version = (header >>> 19) & 3;
            // readBytes hands the frame bytes over in a new buffer owned by the Mp3Frame. The
            // version and sample rate index are safe to use here because frameLength already
            // rejected the reserved values.
            out.add(new Mp3Frame(in.readBytes(length), samples(version, (header >>> 17) & 3),
                    SAMPLE_RATES[version][(header >>> 10) & 3]));
        }
    }

    /**
     * @return the length in bytes of the frame starting with the header, or -1 if it is no frame
     */
    static int frameLength(final int header) {
        // The top 11 bits must all be set as the frame sync.
        if ((header >>> 21) != 0x7FF) {
            return -1;
        }
        final int version = (header >>> 19) & 3;
        final int layer = (header >>> 17) & 3;
        final int bitrateIndex = (header >>> 12) & 0xF;
        final int sampleRateIndex = (header >>> 10) & 3;
        // Rejects the reserved version and layer, the free-format and bad bitrate indexes, and the
        // reserved sample rate index, which also keeps the empty table rows from being read.
        if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 0xF || sampleRateIndex == 3) {
            return -1;
        }
        final int bitrate = BITRATES[version == MPEG_1 ? 0 : 1][layer][bitrateIndex] * 1000;
        final int sampleRate = SAMPLE_RATES[version][sampleRateIndex];
        final int padding = (header >>> 9) & 1;
        if (layer == LAYER_1) {
            return (12 * bitrate / sampleRate + padding) * 4;
        }
        // Other layers: samples / 8 bytes per bit per second of bitrate. For 0xFFFB9000 (MPEG 1
        // Layer III, 128 kbit/s, 44.1 kHz) this is 1152 / 8 * 128000 / 44100 = 417 by integer
        // division, or 418 with padding.
        return samples(version, layer) / 8 * bitrate / sampleRate + padding;
    }

    private static int samples(final int version, final int layer) {
        if (layer == LAYER_1) {
            return 384;
        }
        // Layer II and MPEG 1 Layer III carry 1152 samples per frame; Layer III of MPEG 2 and 2.5
        // carries 576.
        return layer == LAYER_3 && version != MPEG_1 ? 576 : 1152;
    }

    private static boolean startsWith(final ByteBuf in, final int index, final char a, final char b, final char c) {
        return in.getByte(index) == a && in.getByte(index + 1) == b && in.getByte(index + 2) == c;
    }

    private static int syncSafe(final ByteBuf in, final int index) {
        int size = 0;
        for (int i = index; i < index + 4; i++) {
            // Each byte adds only its low seven bits, so 0,0,0,20 gives 20 and 0,0,1,0 gives 128.
            size = (size << 7) | (in.getByte(i) & 0x7F);
        }
        return size;
    }
}
