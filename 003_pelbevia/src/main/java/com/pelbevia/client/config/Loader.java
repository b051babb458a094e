package com.pelbevia.client.config;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Finds the client configuration file named by ClientConfig.configPath.
 */
public class Loader {

    /**
     * The file at the path; a path that names no regular file throws FileNotFoundException.
     */
    public static File load(String path) throws FileNotFoundException {
        File file = new File(path);
        // isFile is false for directories and missing paths, so both throw; a null path throws
        // NullPointerException.
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return file;
    }
}
