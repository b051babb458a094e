package com.pelbevia.client.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Retry topic naming and the small file store the local offset files use.
 */
public class MixAll {
    public static final String RETRY_GROUP_TOPIC_PREFIX = "%RETRY%_";

    /**
     * The retry topic of a consumer group: "g1" gives "%RETRY%_g1".
     */
    public static String getRetryTopic(final String consumerGroup) {
        return RETRY_GROUP_TOPIC_PREFIX + consumerGroup;
    }

    /**
     * Writes through a ".tmp" file and keeps the previous content as ".bak", so a crash while
     * writing leaves either the old or the new file whole.
     */
    public static void string2File(final String str, final String fileName) throws IOException {
        File file = new File(fileName);
        File parent = file.getParentFile();
        // getParentFile is null for a bare file name, which is then written in the working
        // directory.
        if (parent != null) {
            parent.mkdirs();
        }
        File tmpFile = new File(fileName + ".tmp");
        Files.write(tmpFile.toPath(), str.getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            // The backup is taken before the move, so .bak holds what was there before this call.
            // The first write leaves no .bak.
            Files.copy(file.toPath(), new File(fileName + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The file's content, or null when there is no such file.
     */
    public static String file2String(final String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }
        // Decoded as UTF-8, the charset string2File writes.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
