/*
 * Sends the same request as DefaultTrackDownloader but swaps in a consumer that writes the body
 * through CryptoUtil's encrypting stream keyed by key. Unlike its parent it is not a Spring
 * component and takes the key in its constructor.
 */
package com.belnovik.media.actor;

import com.belnovik.media.utils.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.nio.client.HttpAsyncClient;

public class EncryptedTrackDownloader extends DefaultTrackDownloader {

    private String key;

    public EncryptedTrackDownloader(HttpAsyncClient client, String key) {
        super(client);
        this.key = key;
    }

    @Override
    protected LoadResponseConsumer createLoadResponse(LoadHandle handle) {
        // A new consumer for each handle, all sharing this downloader's key.
        return new EncryptedConsumer(handle, key);
    }

    private static class EncryptedConsumer extends LoadResponseConsumer {

        private final String key;

        EncryptedConsumer(LoadHandle handle, String key) {
            super(handle);
            this.key = key;
        }

        @Override
        protected OutputStream output(File file) throws IOException {
            return CryptoUtil.encryptedOutputStream(file, key);
        }
    }
}
