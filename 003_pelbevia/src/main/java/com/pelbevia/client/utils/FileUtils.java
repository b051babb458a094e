package com.pelbevia.client.utils;

import com.pelbevia.client.producer.SplitFileData;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the file send and download: cutting a file into segments, reading a byte range,
 * hashing and appending received bytes.
 */
public class FileUtils {

    private static final int READ_BUFFER_SIZE = 64 * 1024;

    /**
     * How many segments of at most splitSize bytes the file needs.
     */
    public static long getSplitFileNum(File file, long splitSize) {
        // Ceiling division: a 10-byte file with splitSize 4 needs 3 segments; an empty file needs
        // 0; a splitSize of 0 throws ArithmeticException.
        return (file.length() + splitSize - 1) / splitSize;
    }

    /**
     * Cuts the file into count segments of equal size, counted from 0; the last one ends at the
     * end of the file and may be shorter.
     */
    public static List<SplitFileData> getMultiSplitFileData(File file, int count) {
        List<SplitFileData> list = new ArrayList<SplitFileData>(Math.max(count, 0));
        long length = file.length();
        if (count <= 0) {
            return list;
        }
        // Rounding up makes count parts cover the whole file: 10 bytes in 3 parts gives 4, 4 and
        // 2.
        long partSize = (length + count - 1) / count;
        for (int index = 0; index < count; index++) {
            // Clamping keeps every range inside the file, so trailing segments can be empty: 2
            // bytes in 4 parts gives [0,1), [1,2), [2,2), [2,2).
            long start = Math.min(index * partSize, length);
            long end = Math.min(start + partSize, length);
            list.add(new SplitFileData(start, end, index));
        }
        return list;
    }

    /**
     * The bytes of the range [start, end) of the file.
     */
    public static byte[] getFileData(File file, long start, long end) {
        byte[] data = new byte[(int) (end - start)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            // A file ending before end makes readFully throw EOFException, which is rethrown
            // unchecked.
            raf.readFully(data);
        } catch (IOException e) {
            throw new UncheckedIOException("read file " + file + " failed", e);
        }
        return data;
    }

    /**
     * MD5 of the whole file, as 32 lower-case hex digits.
     */
    public static String getFileMD5(File file) throws IOException {
        return getFileMD5(file, 0, file.length());
    }

    /**
     * MD5 of the range [start, end) of the file, as 32 lower-case hex digits.
     */
    public static String getFileMD5(File file, long start, long end) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            long remaining = end - start;
            while (remaining > 0) {
                // Reads at most 64 KiB per pass and never past the requested end.
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // If the file is shorter than end, hashing stops there and the digest covers only
                // the bytes present.
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
                remaining -= read;
            }
        }
        StringBuilder hex = new StringBuilder(32);
        for (byte b : digest.digest()) {
            // Two digits per byte, high nibble first, so leading zeros are kept: byte 0x0A gives
            // "0a".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /**
     * The suffix of the file name from its last dot on, for example ".txt"; empty when there is
     * none.
     */
    public static String getFileSuffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives ".gz".
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * Writes all the bytes at the channel's position.
     */
    public static void writeFile(FileChannel fileChannel, byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        try {
            // One write call may take only part of the buffer, so it repeats until everything is
            // written.
            while (buffer.hasRemaining()) {
                fileChannel.write(buffer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("write file failed", e);
        }
    }
}
