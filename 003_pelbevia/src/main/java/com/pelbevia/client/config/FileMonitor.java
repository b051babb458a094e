package com.pelbevia.client.config;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

/**
 * Watches one configuration file by polling its parent directory; the monitor exists only after
 * registerFileChangeListener succeeds.
 */
public class FileMonitor {

    private FileAlterationMonitor monitor = null;
    private static final Logger log = LoggerFactory.getLogger(FileMonitor.class);
/**
     * @param interval 轮询的时间间隔，单位毫秒
     * @param clientConfig 参数配置文件
     */
    public void registerFileChangeListener(long interval,ClientConfig clientConfig) {
        // Any failure here is only logged, so monitor stays null; a later start then does nothing
        // and a later stop throws NullPointerException.
        try {
            File file = new File(clientConfig.getConfigPath()).getAbsoluteFile();
            // Observation is per directory, so the filter below narrows events to regular files
            // with exactly this name.
            File dir = file.getParentFile();
            // 创建文件变化监听观察类
            FileAlterationObserver observer =
                    new FileAlterationObserver(dir,
                            FileFilterUtils.and(
                                    FileFilterUtils.fileFileFilter(),
                                    FileFilterUtils.nameFileFilter(file.getName())));
            // 配置文件监听器
            observer.addListener(new FileListener(file.getName(),clientConfig));
            // 开启文件变化监听
            monitor = new FileAlterationMonitor(interval, observer);
        } catch (Exception e) {
            log.error("register file change listener error! e:{}", e);
        }
    }
    /**
     * 停止文件变化监听
     * @throws Exception
     */
    public void stop() throws Exception {
        // Requires a prior successful registration; the monitor field is never reset here.
        monitor.stop();
    }

    /**
     * 开启文件监听
     * @throws Exception
     */
    public void start() throws Exception {
        // Polling begins only here; registering alone does not watch anything.
        if (monitor != null) {
            monitor.start();
        }
    }
}
