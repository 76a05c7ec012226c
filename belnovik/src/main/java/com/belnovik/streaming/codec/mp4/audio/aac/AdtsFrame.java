/*
 * Carries one ADTS frame with its raw data block field and sample rate, from which duration
 * derives the playing time.
 */
package com.belnovik.streaming.codec.mp4.audio.aac;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

/**
 * A whole ADTS AAC frame, header included.
 */
public class AdtsFrame extends DefaultByteBufHolder {

    private final int rawDataBlocks;
    private final int sampleRate;

    public AdtsFrame(final ByteBuf content, final int rawDataBlocks, final int sampleRate) {
        super(content);
        this.rawDataBlocks = rawDataBlocks;
        this.sampleRate = sampleRate;
    }

    /**
     * @return frame duration in milliseconds
     */
    public float duration() {
        // The field holds the block count minus one, and each block carries 1024 samples; a field
        // of 0 at 44100 Hz gives 1024 / 44100 * 1000 ≈ 23.2 ms.
        return 1024f * (rawDataBlocks + 1) / sampleRate * 1000;
    }
}
