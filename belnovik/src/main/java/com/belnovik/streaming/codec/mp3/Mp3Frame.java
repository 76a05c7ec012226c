package com.belnovik.streaming.codec.mp3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;

/**
 * A whole MPEG audio frame, header included.
 */
public class Mp3Frame extends DefaultByteBufHolder {

    private final int samples;
    private final int sampleRate;

    public Mp3Frame(final ByteBuf content, final int samples, final int sampleRate) {
        super(content);
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    /**
     * @return frame duration in milliseconds
     */
    public float getDuration() {
        return samples * 1000f / sampleRate;
    }
}
