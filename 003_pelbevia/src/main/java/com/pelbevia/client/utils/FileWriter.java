/*
 * Queues byte arrays for writing to one file channel on a single background thread, so the writes
 * reach the channel one at a time and in the order put was called. endWrite queues the channel
 * close behind every pending write and blocks until that close has run.
 */
package com.pelbevia.client.utils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileWriter {
    private final FileChannel fileChannel;
    private final ExecutorService thread;
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    public FileWriter(FileChannel fileChannel) {
        this.fileChannel = fileChannel;
        this.thread = Executors.newSingleThreadExecutor();
    }

    private void runOnce(byte[] bytes) {
        FileUtils.writeFile(fileChannel, bytes);
    }

    public void put(byte[] e) {
        // The array is captured without copying, so changing it before its turn alters what gets
        // written.
        if (e==null || e.length ==0){return;};
        thread.execute(() -> runOnce(e));
    }

    public void endWrite() {
        thread.execute(() -> {
            try {
                fileChannel.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }finally {
                countDownLatch.countDown();
            }
        });
        // Once the executor is shut down it rejects new tasks, so put must not be called after
        // endWrite.
        thread.shutdown();
        try {
            // The latch is counted down only by the close task, which runs after all earlier
            // writes, so returning here means the channel is closed.
            countDownLatch.await();
        } catch (InterruptedException e) {
        }
    }
}
