/*
 * Turns a string key into an AES cipher and wraps file streams with it, so a file written
 * encrypted can be read back decrypted with the same key string. EncryptedConsumer adds encryption
 * to the download consumer by overriding only where its output goes, leaving the rest of the
 * consumer's handling unchanged.
 */
package com.belnovik.media.utils;

import com.belnovik.media.actor.NettyTrackDownloader;
import com.belnovik.media.actor.TrackDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static final String HASH = "MD5";
    public static final String ALGORITHM = "AES";
    /**
     * CFB8 is a stream mode with no padding, so the encrypted file has exactly as many bytes as
     * the plain data and can be decrypted byte by byte.
     */
    public static final String TRANSFORMATION = "AES/CFB8/NoPadding";

    /**
     * Closing the returned stream also closes the underlying file stream.
     */
    public static OutputStream encryptedOutputStream(final File file, final String key) throws IOException {
        return new CipherOutputStream(new FileOutputStream(file), cipher(Cipher.ENCRYPT_MODE, key));
    }

    public static InputStream decryptedInputStream(final File file, final String key) throws IOException {
        return new CipherInputStream(new FileInputStream(file), cipher(Cipher.DECRYPT_MODE, key));
    }

    private static Cipher cipher(final int mode, final String key) throws IOException {
        try {
            // The digest of the key serves as both the AES key and the IV.
            final MessageDigest md = MessageDigest.getInstance(HASH);
            // getBytes uses the platform default charset, so the writer and the reader must encode
            // the key the same way to derive the same cipher.
            md.update(key.getBytes());
            // MD5 gives 16 bytes, which makes the key AES-128 and also matches the 16-byte IV that
            // AES requires.
            final byte[] keyBytes = md.digest();
            final Key secretKey = new SecretKeySpec(keyBytes, ALGORITHM);
            final IvParameterSpec iv = new IvParameterSpec(keyBytes);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, secretKey, iv);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            // Cipher setup failures surface as IOException, the same type that file opening
            // already throws.
            throw new IOException("Error creating stream.", e);
        }
    }

    public static class EncryptedConsumer extends NettyTrackDownloader.LoadResponseConsumer {

        private final String key;

        public EncryptedConsumer(final TrackDownloader.LoadHandle handle, final String key) {
            super(handle);
            this.key = key;
        }

        @Override
        protected OutputStream output(File file) throws IOException {
            return CryptoUtil.encryptedOutputStream(file, key);
        }
    }
}
