/*
 * Reads the fixed seven-byte header at the reader index. When the sync, layer, sample rate index
 * or length don't check out, it resynchronizes one byte at a time. Otherwise it emits the full
 * frame once all its bytes have arrived.
 */
package com.belnovik.streaming.codec.mp4.audio.aac;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Splits an ADTS AAC stream into {@link AdtsFrame}s, dropping bytes that are no frame and an
 * incomplete frame at the end.
 */
public class AdtsFrameDecoder extends ByteToMessageDecoder {

    private static final int HEADER_LENGTH = 7;
    private static final int CRC_LENGTH = 2;

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf in, final List<Object> out) {
        while (in.readableBytes() >= HEADER_LENGTH) {
            final int index = in.readerIndex();
            final int b1 = in.getUnsignedByte(index + 1);
            final int sampleRateIndex = (in.getUnsignedByte(index + 2) >>> 2) & 0xF;
            // The 13-bit frame length includes the header. For Fixtures.adts, the bytes 0x80, 0x0C
            // and 0x9F give (0 << 11) | (12 << 3) | 4 = 100.
            final int length = ((in.getUnsignedByte(index + 3) & 3) << 11)
                    | (in.getUnsignedByte(index + 4) << 3)
                    | (in.getUnsignedByte(index + 5) >>> 5);
            // A clear protection-absent bit means a two-byte CRC follows the seven header bytes.
            final int headerLength = (b1 & 1) == 0 ? HEADER_LENGTH + CRC_LENGTH : HEADER_LENGTH;

            // The 0xF6 mask checks the sync bits and the zero layer bits while ignoring the
            // version and protection bits. A length that does not exceed the header leaves no body
            // and is treated as no frame.
            if (in.getUnsignedByte(index) != 0xFF || (b1 & 0xF6) != 0xF0
                    || sampleRateIndex >= SAMPLE_RATES.length || length <= headerLength) {
                in.skipBytes(1);
                continue;
            }
            if (in.readableBytes() < length) {
                return;
            }

            // The low two bits of byte 6 give the raw data block field.
            final int rawDataBlocks = in.getUnsignedByte(index + 6) & 3;
            out.add(new AdtsFrame(in.readBytes(length), rawDataBlocks, SAMPLE_RATES[sampleRateIndex]));
        }
    }
}
