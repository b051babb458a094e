/*
 * Stores string keys and values in named column families of one RocksDB database shared by the
 * whole process. Every public call first goes through the synchronized getRocksDB. On its first
 * call, getRocksDB opens the database with each column family already on disk; on every call, it
 * adds the named family if it is missing. The handles are kept in a map by name and used for the
 * read or write. setPath must be called before the first call.
 */
package com.torrerio.scp.mq.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.DBOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String keys and values in RocksDB column families. The database is opened under the directory
 * set by setPath on first use, and a column family is created the first time its name is used.
 */
public final class RocksDBUtil {

    private static final Logger logger = LoggerFactory.getLogger(RocksDBUtil.class);

    private static String path;

    private static RocksDB rocksDB;

    /**
     * Handles by family name; written only inside the synchronized getRocksDB, and read without
     * the lock by the public methods.
     */
    private static final Map<String, ColumnFamilyHandle> columnFamilies = new ConcurrentHashMap<>();

    static {
        // The native library must be loaded before any other RocksDB call, so this is done once
        // when the class loads.
        RocksDB.loadLibrary();
    }

    private RocksDBUtil() {
    }

    public static synchronized void setPath(String dbPath) {
        path = dbPath;
    }

    public static void put(String cfName, String key, String value) throws RocksDBException {
        // A null value is stored as zero bytes, so a later get returns an empty string rather than
        // null.
        byte[] body = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        // getRocksDB runs before the map lookup in the argument list because Java evaluates the
        // receiver first, so the handle for a new family already exists when it is looked up.
        getRocksDB(cfName).put(columnFamilies.get(cfName), key.getBytes(StandardCharsets.UTF_8), body);
    }

    public static String get(String cfName, String key) throws RocksDBException {
        byte[] value = getRocksDB(cfName).get(columnFamilies.get(cfName), key.getBytes(StandardCharsets.UTF_8));
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public static void delete(String cfName, String key) throws RocksDBException {
        getRocksDB(cfName).delete(columnFamilies.get(cfName), key.getBytes(StandardCharsets.UTF_8));
    }

    public static List<String> getAllKey(String cfName) throws RocksDBException {
        List<String> keys = new ArrayList<>();
        try (RocksIterator iterator = getRocksDB(cfName).newIterator(columnFamilies.get(cfName))) {
            // Keys come back in RocksDB key order, bytewise by default, not in the order in which
            // they were put.
            for (iterator.seekToFirst(); iterator.isValid(); iterator.next()) {
                keys.add(new String(iterator.key(), StandardCharsets.UTF_8));
            }
        }
        return keys;
    }

    /**
     * Opens the database with the column families it already holds and creates cfName when it is
     * new.
     */
    private static synchronized RocksDB getRocksDB(String cfName) throws RocksDBException {
        if (rocksDB == null) {
            new File(path).mkdirs();
            List<ColumnFamilyDescriptor> descriptors = new ArrayList<>();
            // A CURRENT file marks an existing database, and opening one requires listing all of
            // its families.
            if (new File(path, "CURRENT").exists()) {
                try (Options options = new Options()) {
                    for (byte[] name : RocksDB.listColumnFamilies(options, path)) {
                        descriptors.add(new ColumnFamilyDescriptor(name));
                    }
                }
            } else {
                // A new database is opened with only the default family.
                descriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY));
            }
            List<ColumnFamilyHandle> handles = new ArrayList<>();
            DBOptions dbOptions = new DBOptions().setCreateIfMissing(true);
            rocksDB = RocksDB.open(dbOptions, path, descriptors, handles);
            // The handles come back in the same order as the descriptors, which pairs each name
            // with its handle.
            for (int i = 0; i < descriptors.size(); i++) {
                columnFamilies.put(new String(descriptors.get(i).getName(), StandardCharsets.UTF_8), handles.get(i));
            }
            logger.info("RocksDB opened at {}", path);
        }
        // A family created here persists, so the next open finds it through listColumnFamilies.
        if (!columnFamilies.containsKey(cfName)) {
            columnFamilies.put(cfName, rocksDB.createColumnFamily(new ColumnFamilyDescriptor(cfName.getBytes(StandardCharsets.UTF_8))));
        }
        return rocksDB;
    }
}
