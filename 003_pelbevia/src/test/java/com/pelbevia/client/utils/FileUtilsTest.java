/*
 * Checks that a 10007-byte file cut into segments of at most 3000 bytes comes back byte for byte.
 * The FileUtils segments are read from the source one after another and appended through a single
 * channel to an empty target. Along the way the test checks each segment's index, start and size,
 * and at the end the target must match the source in bytes and in MD5.
 */
package com.pelbevia.client.utils;

import com.pelbevia.client.producer.SplitFileData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A file cut into segments the way the producer cuts it, read segment by segment and appended in
 * order the way the consumer writes a download, gives back the same bytes and the same MD5.
 */
class FileUtilsTest {

    @TempDir
    File dir;

    @Test
    void segmentsReadAndAppendedInOrderRebuildTheFile() throws Exception {
        // 10007 is not a multiple of 3000, so the cut gives three full segments and a last one of
        // 1007 bytes: 3 × 3000 + 1007 = 10007, hence the 4 asserted below.
        byte[] content = new byte[10007];
        // A fixed seed keeps the content the same on every run.
        new Random(7).nextBytes(content);
        File source = new File(dir, "source.bin");
        Files.write(source.toPath(), content);

        long count = FileUtils.getSplitFileNum(source, 3000L);
        List<SplitFileData> segments = FileUtils.getMultiSplitFileData(source, (int) count);
        assertEquals(4, segments.size());

        File target = new File(dir, "target.bin");
        assertTrue(target.createNewFile());
        long expectedStart = 0;
        // APPEND makes each write land after the previous one, so the target grows in segment
        // order without any explicit position.
        try (FileChannel channel = FileChannel.open(target.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            for (int i = 0; i < segments.size(); i++) {
                SplitFileData segment = segments.get(i);
                assertEquals(i, segment.getIndex());
                assertEquals(expectedStart, segment.getStartPosition());
                assertTrue(segment.getEndPosition() - segment.getStartPosition() <= 3000L);
                FileUtils.writeFile(channel, FileUtils.getFileData(source, segment.getStartPosition(), segment.getEndPosition()));
                // Segments must be contiguous, each starting where the one before ended; the final
                // end must equal the content length, so there is no gap and no overlap.
                expectedStart = segment.getEndPosition();
            }
        }
        assertEquals(content.length, expectedStart);

        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals(FileUtils.getFileMD5(source), FileUtils.getFileMD5(target));
    }
}
