/*
 * Stores and reads small per-media side files and computes a track's playing time by decoding it.
 * A duration goes to "<mediaId>.dur" as one 8-byte long, and metadata goes to "<key>.meta" as
 * text. mediaDuration picks an MP3 or ADTS frame decoder by extension, opens the file (decrypting
 * it when a key is given, matching what CryptoUtil wrote), and feeds it in chunks through a Netty
 * embedded channel while summing each decoded frame's duration. Failures are logged and returned
 * as -1 or null, except an unknown extension, which throws.
 */
package com.belnovik.media.utils;

import com.belnovik.media.Media;
import com.belnovik.streaming.codec.mp3.Mp3Frame;
import com.belnovik.streaming.codec.mp3.Mp3FrameDecoder;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrame;
import com.belnovik.streaming.codec.mp4.audio.aac.AdtsFrameDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(MediaUtil.class);

    private MediaUtil() {
    }

    public static boolean saveMediaDuration(String path, String mediaId, long duration) {
        // An existing file is overwritten, and the long is written big-endian, ByteBuffer's
        // default byte order.
        try (FileOutputStream fos = new FileOutputStream(path + "/" + mediaId + ".dur")) {
            ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
            buffer.putLong(duration);
            // flip sets the limit to the 8 written bytes so the channel write sends them from
            // position zero.
            buffer.flip();

            FileChannel channel = fos.getChannel();
            channel.write(buffer);
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to save media duration for media [{}].", mediaId, e);
            return false;
        }
    }

    public static long loadMediaDuration(String path, String mediaId) {
        try (FileInputStream fis = new FileInputStream(path + "/" + mediaId + ".dur")) {
            ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);

            FileChannel channel = fis.getChannel();
            // A file shorter than 8 bytes leaves the buffer short: for a 3-byte file, flip sets
            // the limit to 3 and getLong throws BufferUnderflowException, which returns -1. A
            // missing file also returns -1.
            channel.read(buffer);

            buffer.flip();
            return buffer.getLong();
        } catch (IOException | BufferUnderflowException e) {
            LOGGER.error("Failed to get media duration for media [{}].", mediaId, e);
            return -1L;
        }
    }

    public static long mediaDuration(String filePath, String ext, String encryptionKey) {
        // Extensions match case-insensitively, so "MP3" and "mp3" both choose the MP3 decoder.
        if (ext.equalsIgnoreCase(Media.Storage.Util.MP3_EXTENSION)) {
            return mediaFileDuration(filePath, encryptionKey, new Mp3FrameDecoder(), MediaUtil::mp3Duration);
        } else if (ext.equalsIgnoreCase(Media.Storage.Util.AAC_EXTENSION)) {
            //noinspection unchecked
            return mediaFileDuration(filePath, encryptionKey, new AdtsFrameDecoder(), MediaUtil::aacDuration);
        }
        throw new IllegalArgumentException("Unexpected extension: " + ext);
    }

    public static boolean saveMetadata(File root, String key, String metadata) {
        File output = new File(root + "/" + key + ".meta");
        // An existing file is kept as is and counts as success; only a failed write returns false.
        if (!output.exists()) {
            try (BufferedWriter w = new BufferedWriter(new FileWriter(output))) {
                w.write(metadata);
                return true;
            } catch (IOException e) {
                LOGGER.error("Failed to save metadata for key " + key, e);
            }
        } else {
            return true;
        }
        return false;
    }

    public static String loadMetadata(File root, String key) {
        File input = new File(root + "/" + key + ".meta");
        try (BufferedReader br = new BufferedReader(new FileReader(input))) {
            // Only the first line is returned, and an empty file gives null, the same as a read
            // failure.
            return br.readLine();
        } catch (IOException e) {
            LOGGER.error("Failed to load metadata for key " + key, e);
        }
        return null;
    }

    private static float mp3Duration(Mp3Frame frame) {
        return frame.getDuration();
    }

    private static float aacDuration(AdtsFrame frame) {
        return frame.duration();
    }

    private static <P extends ByteBufHolder> long mediaFileDuration(final String filePath,
                                                                    final String encryptionKey,
                                                                    final ChannelHandler decoder,
                                                                    final Function<P, Float> packetDuration) {
        try {
            ReadableByteChannel channel;
            // With a key, the bytes pass through the AES decrypting stream before decoding;
            // without one, the file channel is read directly.
            if (encryptionKey != null) {
                InputStream stream = CryptoUtil.decryptedInputStream(new File(filePath), encryptionKey);
                channel = Channels.newChannel(stream);
            } else {
                channel = new FileInputStream(filePath).getChannel();
            }
            return mediaFileDuration(channel, decoder, packetDuration);
        } catch (IOException e) {
            // This IOException comes from opening the file or building the cipher; the read loop
            // handles its own errors.
            LOGGER.error("IO exception for file [{}].", filePath);
            return -1L;
        }
    }

    private static <P extends ByteBufHolder> long mediaFileDuration(ReadableByteChannel input,
                                                                    ChannelHandler decoder,
                                                                    Function<P, Float> packetDuration) {
        // The sum is kept in a double and truncated once at the end: three frames of 26.12 give
        // 78.36, which is returned as 78.
        double duration = 0;
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 * 1024);
        // It has the same capacity as byteBuffer, so a chunk from one read always fits without the
        // ByteBuf growing.
        ByteBuf byteBuf = Unpooled.buffer(8 * 1024);
        EmbeddedChannel channel = new EmbeddedChannel(decoder);
        try {
            while (input.read(byteBuffer) != -1) {
                byteBuffer.flip();

                byteBuf.clear();
                byteBuf.writeBytes(byteBuffer);
                byteBuffer.clear();

                // Sum the durations of all frames the decoder produced from this chunk.
                if (channel.writeInbound(byteBuf.copy())) {
                    P packet;
                    while ((packet = channel.readInbound()) != null) {
                        try {
                            duration += packetDuration.apply(packet);
                        } finally {
                            // Each frame is released after its duration is read, even if the
                            // function throws, so decoded buffers are not leaked.
                            packet.release();
                        }
                    }
                }
            }
            LOGGER.debug("Media file duration [{}]ms.", duration);
            return (long) duration;
        } catch (IOException e) {
            LOGGER.warn("Failed to parse media file duration.", e);
            return -1L;
        } finally {
            // On every path, including errors, finish marks the channel's input as ended, and then
            // the embedded channel and the source channel are closed; a failure while closing the
            // source is ignored.
            channel.finish();
            channel.close();
            try {
                input.close();
            } catch (IOException ignore) {}
        }
    }
}
