package com.belnovik.media.utils;

import java.io.File;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * @return total length in bytes of the files in root
     */
    public static long usedSpace(final File root) {
        final File[] files = root.listFiles(File::isFile);
        long used = 0;
        if (files != null) {
            for (final File file : files) {
                used += file.length();
            }
        }
        return used;
    }

    /**
     * Orders files oldest last-modified first.
     */
    public static int compareTimestamps(final File a, final File b) {
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
