/*
 * Runs as its own thread to copy the byte range from start up to end of a shared source file into
 * a separate destination file. It uses channel transfers in a loop until the whole range is moved.
 * The caller supplies a CountDownLatch, which is counted down when the thread finishes, whether
 * the copy succeeded or failed, so the caller can wait for all shards.
 */
package com.pelbevia.client.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;

public class MultiSplitFile extends Thread {
    private static Logger log = LoggerFactory.getLogger(MultiSplitFile.class);

    /**
     * 每个线程读取的起始位置
     */
    private long start;

    /**
     * 每个线程读取的尾部位置
     */
    private long end;

    /**
     * 指定每个线程写的文件的所在路径
     */
    private String destPath;

    /**
     * Source file owned by the caller; this thread reads from it but never closes it.
     */
    private RandomAccessFile raf;

    private CountDownLatch doneSignal;

    public MultiSplitFile(long start, long end, RandomAccessFile srcFile, String destPath, CountDownLatch doneSignal) {
        this.start = start;
        this.end = end;
        this.destPath = destPath;
        this.doneSignal = doneSignal;

        this.raf = srcFile;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        System.out.println("startTime:" + startTime);
        FileChannel channel = null;
        RandomAccessFile file = null;
        try {
            // Mode "rw" creates the destination if absent. Writing starts at the channel's
            // position 0.
            file = new RandomAccessFile(destPath, "rw");
            channel = file.getChannel();
            raf.seek(start);
            FileChannel fileChannelIn = raf.getChannel();
            // The range is half-open. For example, start=100 and end=350 copy 250 bytes.
            long size = end - start;
            for (; 0 < size; ) {
                // transferTo may move fewer bytes than asked, so start and size advance by what
                // was actually moved. For example, if 200 of 250 move, the next call copies the
                // last 50 from offset 300.
                long count = fileChannelIn.transferTo(this.start, size, channel);
                System.out.println(Thread.currentThread().getName() + "-->count:" + count);
                if (count > 0) {
                    start += count;
                    size -= count;
                }
            }
            long endTime = System.currentTimeMillis();
            System.out.println(Thread.currentThread().getName() + "-Split time:" + (endTime - startTime) + "ms");
        } catch (Exception e) {
            log.error(Thread.currentThread().getName() + "Shard file exception ", e);
        } finally {
            // Counted down before the destination is closed, so a waiter can resume while that
            // close is still in progress.
            doneSignal.countDown();
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
