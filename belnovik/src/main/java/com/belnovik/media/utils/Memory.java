/*
 * Holds one shared Netty pooled allocator that prefers direct buffers.
 */
package com.belnovik.media.utils;

import io.netty.buffer.PooledByteBufAllocator;

public class Memory {
    public final static PooledByteBufAllocator ALLOCATOR = new PooledByteBufAllocator(true);

    private Memory() {
    }
}
