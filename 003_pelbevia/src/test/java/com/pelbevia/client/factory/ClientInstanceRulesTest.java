/*
 * Checks client instance rules and common helpers without any server. A new instance takes its
 * client id from the config and uses the name server address without its scheme. Admin names
 * register once until they are unregistered. Dates print to whole seconds of local time. A retry
 * topic is named from its group. Writing a file moves the previous content to a .bak copy.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.admin.AdminExtInner;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.MixAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.utils.DateUtil;
import com.pelbevia.client.utils.Validators;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.text.SimpleDateFormat;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the client instance and of the common helpers that the jobs and the command line rest
 * on; no server is needed.
 */
class ClientInstanceRulesTest {

    @Test
    void theClientIdIsTheConfiguredNumber() throws Exception {
        ClientConfig config = new ClientConfig();
        config.setNamesrvAddr("tcp://127.0.0.1:9876");
        TLQClientInstance instance = new TLQClientInstance(config, 0, config.buildMQClientId(), null,
                ClientRegisterType.MANAGER, 1L);
        assertEquals(config.getClientId(), instance.getClientId());
        assertDoesNotThrow(() -> Validators.checkClientId(instance.getClientId()));
        assertEquals("127.0.0.1:9876", instance.getChooseNamesrv());
    }

    @Test
    void aMemberNameRegistersOnce() throws Exception {
        ClientConfig config = new ClientConfig();
        config.setNamesrvAddr("tcp://127.0.0.1:9876");
        TLQClientInstance instance = new TLQClientInstance(config, 0, config.buildMQClientId(), null,
                ClientRegisterType.MANAGER, 1L);
        AdminExtInner admin = new AdminExtInner() { };
        assertTrue(instance.registerAdmin("admin", admin));
        // A second registration under the same name is refused; after unregistering, the name is
        // free again.
        assertFalse(instance.registerAdmin("admin", admin));
        instance.unregisterAdmin("admin");
        assertTrue(instance.registerAdmin("admin", admin));
    }

    @Test
    void datesPrintAsSecondsOfLocalTime() throws Exception {
        long now = System.currentTimeMillis();
        String printed = DateUtil.longToStringDate(now);
        // Printing drops the milliseconds, so parsing back gives the time truncated to a whole
        // second: for example, 1234567 becomes 1234000.
        assertEquals(now - now % 1000, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(printed).getTime());
    }

    @Test
    void retryTopicAndOffsetFile(@TempDir Path dir) throws Exception {
        assertEquals("%RETRY%_g1", MixAll.getRetryTopic("g1"));
        String file = dir.resolve("offsets.json").toString();
        MixAll.string2File("first", file);
        // The second write keeps the first content in a ".bak" file next to the target.
        MixAll.string2File("second", file);
        assertEquals("second", MixAll.file2String(file));
        assertEquals("first", MixAll.file2String(file + ".bak"));
    }
}
