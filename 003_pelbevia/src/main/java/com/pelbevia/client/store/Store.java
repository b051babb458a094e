package com.pelbevia.client.store;

import java.io.IOException;

/**
 * File resumption local cache interface
 */
public interface Store {

    /**
     * Get broker by file hash
     *
     * @param name     the file name (generate a string of ID through hashCode())
     * @param fileHash the file hash (file sliced content for file summary value)
     * @return the broker id
     * @throws IOException
     */
    String load(String name, String fileHash) throws IOException;

    /**
     * Returns a file hash recorded for the name, or an empty string if there is none.
     */
    String getFileHash(String name) throws IOException;


    /**
     * Persist local cache to file
     *
     * @param name     file name (generate a string of ID through hashCode())
     * @param fileHash file hash (file sliced content for file summary value)
     * @param brokerId the id of the broker on which the file will execute breakpoint resume
     * @throws IOException
     */
    void persist(String name, String fileHash, String brokerId) throws IOException;

    /**
     * Remove local cache
     *
     * @param name     file name (generate a string of ID through hashCode())
     * @param fileHash file hash (file sliced content for file summary value)
     * @param brokerId the id of the broker on which the file will execute breakpoint resume
     * @throws IOException
     */
    void remove(String name, String fileHash, String brokerId) throws IOException;
}
