/*
 * Process-wide singleton that hands out one TLQClientInstance per client id and creates it on the
 * first request for that id. Each call loads the XML config, merges it into the given config when
 * content is found, validates the id, then looks up or builds the instance in a concurrent map.
 * removeClientFactory drops an entry, so the next request for that id builds a new instance.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.config.ClientConfigContent;
import com.pelbevia.client.config.XmlUtils;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TLQClientManager {
    private static Logger log = LoggerFactory.getLogger(TLQClientManager.class);
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static TLQClientManager instance = new TLQClientManager();
    /**
     * Gives each new instance a sequential index starting at 0.
     */
    private AtomicInteger factoryIndexGenerator = new AtomicInteger();
    private final ConcurrentMap<String, TLQClientInstance> factoryTable = new ConcurrentHashMap<>();

    private TLQClientManager() {
    }

    public static TLQClientManager getInstance() {
        return instance;
    }

    public TLQClientInstance getOrCreateMQClientInstance(ClientConfig clientConfig, ClientRegisterType registerType) throws TLQClientException {
        long benginStamp = System.currentTimeMillis();
        // Loading, merging and validation run on every call, even when the instance already
        // exists.
        ClientConfigContent configContent = XmlUtils.readConfigXMLToDir(clientConfig);
        log.info("load config file cost:{} ms", System.currentTimeMillis() - benginStamp);
        ClientConfig restClientConfig = null;
        if (configContent != null) {
            restClientConfig = clientConfig.resetClientConfig(configContent);
        } else {
           // When no XML content is found, the caller's config is used unchanged.
           restClientConfig = clientConfig;
        }
        String clientId = restClientConfig.getClientId();
        Validators.checkClientId(clientId);
        log.info("client config init [{}]", restClientConfig);
        // A new identifier is generated on every call but is only used when an instance is built.
        long identifier = MessageIdUtils.createClientIdentifier();
        // The map key comes from buildMQClientId on the config that was passed in, not from
        // restClientConfig.
        clientId = clientConfig.buildMQClientId();
        // A lock-free read first; the second read inside the lock stops two threads that both
        // missed from each building an instance.
        TLQClientInstance instance = this.factoryTable.get(clientId);
        if (null == instance) {
            synchronized(this.factoryTable) {
                instance = this.factoryTable.get(clientId);
                if (null == instance) {
                    instance = new TLQClientInstance(restClientConfig, this.factoryIndexGenerator.getAndIncrement(), clientId, configContent,registerType ,identifier );
                    // If an entry already exists, the stored instance wins and the one just built
                    // is discarded.
                    TLQClientInstance prev = this.factoryTable.putIfAbsent(String.valueOf(clientId), instance);
                    if (prev != null) {
                        instance = prev;
                        log.warn("Returned Previous TLQClientInstance for clientId:[{}]",  clientId);
                    } else {
                        log.info("Created new TLQClientInstance for clientId:[{}]",  clientId);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * This only drops the map entry; the removed instance itself is not touched here.
     */
    public void removeClientFactory(String clientId) {
        this.factoryTable.remove(clientId);
    }
}
