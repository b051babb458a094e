package com.pelbevia.client.message;

import java.io.File;

/**
 * A message whose content is a file, sent to its topic or queue.
 */
public class FileMessage extends Message {
    private File file;

    public File getFile() {
        return file;
    }

    /**
     * Only the reference is stored. The file is not opened or checked here.
     */
    public void setFile(File file) {
        this.file = file;
    }
}
