/*
 * Keeps a consumer group's offsets per topic broker in a concurrent in-memory table and saves them
 * as JSON in a local file. A sibling ".bak" file is read when the main file is empty, cannot be
 * read or cannot be parsed. load fills the table from disk, updateOffset and readOffset work on
 * the table, and persistAll writes a chosen subset back to the file. A read from the store also
 * copies the offset it finds into the table. An offset that cannot be found is returned as a fixed
 * MessageOffset(0, 1), never as null.
 */
package com.pelbevia.client.consumer.store;

import com.pelbevia.client.common.MixAll;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocalFileOffsetStore implements OffsetStore {
    
	private static Logger log = LoggerFactory.getLogger(LocalFileOffsetStore.class);
    /**
     * The "HTP.client.localOffsetStoreDir" system property overrides the default folder,
     * ".htp_offsets" under the user's home. The value is read once, when the class loads.
     */
    public final static String LOCAL_OFFSET_STORE_DIR = System.getProperty("HTP.client.localOffsetStoreDir",
        System.getProperty("user.home") + File.separator + ".htp_offsets");
    private final TLQClientInstance tlqClientFactory;
    private final String groupName;
    private final String storePath;
    /**
     * Shared by every method. Lookups depend on TopicBrokerInfo's equals and hashCode, and
     * ConcurrentHashMap rejects null keys and null values.
     */
    private ConcurrentMap<TopicBrokerInfo, MessageOffset> offsetTable =
        new ConcurrentHashMap<TopicBrokerInfo, MessageOffset>();

    public LocalFileOffsetStore(TLQClientInstance mQClientFactory, String groupName) {
        this.tlqClientFactory = mQClientFactory;
        this.groupName = groupName;
        // Builds "<dir>/<clientIP>/<groupName>/offsets.json", so each client IP and group pair has
        // its own file.
        this.storePath = LOCAL_OFFSET_STORE_DIR + File.separator + //
            this.tlqClientFactory.getClientConfig().getClientIP() + File.separator + //
            this.groupName + File.separator + //
            "offsets.json";
    }

    @Override
    public void load() throws IOException {
        OffsetSerializeWrapper offsetSerializeWrapper = this.readLocalOffset();
        if (offsetSerializeWrapper != null && offsetSerializeWrapper.getOffsetTable() != null) {
            // Merges into the table: keys found in the file overwrite entries already in memory,
            // and other entries are kept.
            offsetTable.putAll(offsetSerializeWrapper.getOffsetTable());

            for (Map.Entry<TopicBrokerInfo, MessageOffset> mqEntry : offsetSerializeWrapper.getOffsetTable()
                .entrySet()) {
            	MessageOffset offset = mqEntry.getValue();
                log.info("load consumer's offset, {} {} {} {}",//
                    this.groupName,//
                    mqEntry.getKey(),//
                    offset.getConsumequeueOffset(),//
                	offset.getRaftEntryIndex());//
            }
        }
    }

    @Override
    public void updateOffset(TopicBrokerInfo tb, MessageOffset offset) {
        // A null tb is ignored. A null offset makes ConcurrentHashMap throw NullPointerException.
        if (tb != null) {
            offsetTable.put(tb, offset);
        }
    }

    @Override
    public MessageOffset readOffset(final TopicBrokerInfo tb, final ReadOffsetType type) {
        if (tb != null) {
            // A null type makes the switch throw NullPointerException. Both memory cases are
            // answered from the table alone.
            switch (type) {
                case MEMORY_FIRST_THEN_STORE:
                case READ_FROM_MEMORY: {
                	MessageOffset offset = offsetTable.get(tb);
                    if (offset != null) {
                        return offset;
                    }

                    return new MessageOffset(0L, 1L);
                }
                case READ_FROM_STORE: {
                    OffsetSerializeWrapper offsetSerializeWrapper;
                    try {
                        offsetSerializeWrapper = this.readLocalOffset();
                    } catch (IOException e) {
                        // A failed read gives the same default as a missing entry.
                        return new MessageOffset(0L, 1L);
                    }

                    if (offsetSerializeWrapper != null && offsetSerializeWrapper.getOffsetTable() != null) {
                    	MessageOffset offset =
                            offsetSerializeWrapper.getOffsetTable().get(tb);
                        if (offset != null) {
                            // Caches the stored value, so later memory reads return it without
                            // reading the file again.
                            this.updateOffset(tb, offset);
                            return offset;
                        }
                    }
                }
                // When READ_FROM_STORE finds nothing, control falls through to here and then to
                // the default return below.
                default:
                    break;
            }
        }

        return new MessageOffset(0L, 1L);
    }

    private OffsetSerializeWrapper readLocalOffset() throws IOException {
        String content = null;
        try {
            content = MixAll.file2String(this.storePath);
        } catch (IOException e) {
            log.warn("Load local offset store file exception", e);
        }
        // An empty or unreadable main file sends the read to the backup file.
        if (null == content || content.length() == 0) {
            log.info(this.storePath);
            return this.readLocalOffsetBak();
        } else {
            OffsetSerializeWrapper offsetSerializeWrapper = null;
            try {
                offsetSerializeWrapper =
                    OffsetSerializeWrapper.fromJson(content, OffsetSerializeWrapper.class);
            } catch (Exception e) {
                // Main-file content that cannot be parsed also falls back to the backup file.
                log.warn("readLocalOffset Exception, and try to correct", e);
                return this.readLocalOffsetBak();
            }

            return offsetSerializeWrapper;
        }
    }

    /**
     * Returns null when the backup file is missing or empty, and also when its content cannot be
     * parsed.
     */
    private OffsetSerializeWrapper readLocalOffsetBak() {
        String content = null;
        try {
            content = MixAll.file2String(this.storePath + ".bak");
        } catch (IOException e) {
            log.warn("Load local offset store bak file exception", e);
        }
        if (content != null && content.length() > 0) {
            OffsetSerializeWrapper offsetSerializeWrapper = null;
            try {
                offsetSerializeWrapper =
                    OffsetSerializeWrapper.fromJson(content, OffsetSerializeWrapper.class);
            } catch (Exception e) {
                log.warn("readLocalOffset Exception", e);

            }
            return offsetSerializeWrapper;
        }

        return null;
    }

    @Override
    public void persistAll(Set<TopicBrokerInfo> tbs) {
        // A null or empty set returns without writing anything.
        if (CollectionUtils.isEmpty(tbs))
            return;

        OffsetSerializeWrapper offsetSerializeWrapper = new OffsetSerializeWrapper();
        // Only offsets present both in the table and in tbs are written. For example, with table
        // {A, B, C} and tbs {B, D}, the file gets only B.
        for (Map.Entry<TopicBrokerInfo, MessageOffset> entry : this.offsetTable.entrySet()) {
            if (tbs.contains(entry.getKey())) {
            	MessageOffset offset = entry.getValue();
                offsetSerializeWrapper.getOffsetTable().put(entry.getKey(), offset);
            }
        }

        String jsonString = offsetSerializeWrapper.toJson(true);
        if (jsonString != null) {
            try {
                MixAll.string2File(jsonString, this.storePath);
            } catch (IOException e) {
            }
        }
    }

    
}
