/*
 * Keeps one process-wide map from string keys to integer status values, reached only through
 * static methods. The concurrent map lets several threads add, read and remove entries without
 * outside locking.
 */
package com.pelbevia.client.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EventTriggeredUtils {
    private final static ConcurrentMap<String, Integer> heartbeatTimeoutNumTable = new ConcurrentHashMap<>();

    public static void add(String value, Integer status) {
        // Adding an existing key replaces its old status, and a null key or status is rejected by
        // ConcurrentHashMap.
        heartbeatTimeoutNumTable.put(value, status);
    }

    public static Integer get(String value) {
       // Returns null for a key that was never added or was removed.
       return heartbeatTimeoutNumTable.get(value);
    }


    public static void remove(String value) {
        heartbeatTimeoutNumTable.remove(value);
    }

    public static void addRemoveRemoteAddr(String remoteAddr) {

    }
    
    
    
}
