package com.pelbevia.client.consumer.rebalance.consistenthash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A hash ring: each physical node is placed as virtualNodeCnt virtual nodes, and a key is routed
 * to the first virtual node at or after its hash, wrapping round to the start of the ring.
 * Adding or removing a node therefore moves only the keys next to its virtual nodes.
 */
public class ConsistentHashRouter<T extends Node> {
    private final SortedMap<Long, T> ring = new TreeMap<Long, T>();
    private final HashFunction hashFunction;

    public ConsistentHashRouter(Collection<T> pNodes, int virtualNodeCnt) {
        this(pNodes, virtualNodeCnt, new MD5Hash());
    }

    public ConsistentHashRouter(Collection<T> pNodes, int virtualNodeCnt, HashFunction hashFunction) {
        if (hashFunction == null) {
            throw new NullPointerException("Hash Function is null");
        }
        this.hashFunction = hashFunction;
        // A null node collection leaves the ring empty, and routeNode then returns null.
        if (pNodes != null) {
            for (T pNode : pNodes) {
                for (int i = 0; i < virtualNodeCnt; i++) {
                    // Virtual node keys are the node key, a dash and the index, e.g. a-0, a-1 and
                    // a-2 for 3 virtual nodes; when hashes collide the later node replaces the
                    // earlier one.
                    ring.put(hashFunction.hash(pNode.getKey() + "-" + i), pNode);
                }
            }
        }
    }

    /**
     * The node that owns the key, or null when the ring is empty.
     */
    public T routeNode(String objectKey) {
        if (ring.isEmpty()) {
            return null;
        }
        Long hashVal = hashFunction.hash(objectKey);
        SortedMap<Long, T> tailMap = ring.tailMap(hashVal);
        // Wraps to the lowest position when the hash is above every virtual node.
        Long nodeHashVal = !tailMap.isEmpty() ? tailMap.firstKey() : ring.firstKey();
        return ring.get(nodeHashVal);
    }

    /**
     * Default ring position: the first eight bytes of the key's MD5 digest.
     */
    private static class MD5Hash implements HashFunction {
        @Override
        public long hash(String key) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] digest = md5.digest(key.getBytes(StandardCharsets.UTF_8));
                long h = 0;
                for (int i = 0; i < 8; i++) {
                    // Bytes are packed high to low and masked to avoid sign extension; the result
                    // may be negative and then sorts before positive positions.
                    h = (h << 8) | (digest[i] & 0xFF);
                }
                return h;
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("MD5 not supported", e);
            }
        }
    }
}
