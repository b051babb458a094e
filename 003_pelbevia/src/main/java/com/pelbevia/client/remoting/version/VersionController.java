/*
 * Negotiates a protocol version for each outgoing request. Server protocol lists are stored per
 * address, and client versions are read by reflection when the class loads; the lower of the two
 * is written into the request. Both tables are static, so every instance shares them. Processors
 * registered on each instance then check the result for their command type. putHtpProtoTable must
 * run for an address before versionControl can succeed there for any command type other than 1.
 */
package com.pelbevia.client.remoting.version;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.CommonMessage;
import org.apache.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class VersionController {

    private static final ConcurrentMap<String, List<CommonHeader.HtpProtocol>> htpProtocolTable =
        new ConcurrentHashMap<>();

    private static final ConcurrentMap<String, Integer> clientHtpVersion = new ConcurrentHashMap<>();

    static {
        // Collects every static int field of the version class by name. If the class or a field
        // can't be read, the table stays partly or fully empty and client versions fall back to 0.
        try {
            Class<?> enumClass = Class.forName("com.pelbevia.htp.client.proto.CommonHeader$HtpVersion");
            Field[] fields = enumClass.getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) && int.class == field.getType()) {
                    clientHtpVersion.put(field.getName(), (Integer) field.get(null));
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException ignored) {
        }
    }

    private final HashMap<Integer, RequestVersionProcessor> processorTable = new HashMap<>(64);

    public void putHtpProtoTable(String addr, List<CommonHeader.HtpProtocol> htpProtocol) {
        if (htpProtocol != null) {
            htpProtocolTable.put(addr, htpProtocol);
        }
    }

    public static int getServerVersion(int commandType, String addr) {
        CommonHeader.HtpCode htpCode = CommonHeader.HtpCode.forNumber(commandType);
        // An address with an empty list, or with no entry for this code, yields 0.
        List<CommonHeader.HtpProtocol> htpProtocols = htpProtocolTable.get(addr);
        if (CollectionUtils.isNotEmpty(htpProtocols)) {
            for (CommonHeader.HtpProtocol htpProtocol : htpProtocols) {
                if (htpProtocol.getCode() == htpCode.getNumber()) {
                    return htpProtocol.getVersion();
                }
            }
        }
        return 0;
    }

    public static int getClientVersion(int commandType) {
        CommonHeader.HtpCode htpCode = CommonHeader.HtpCode.forNumber(commandType);
        // The key is built from the code's name, as in VER_<name>_VALUE. A missing constant is
        // stored as 0, so later calls reuse that 0.
        return clientHtpVersion.computeIfAbsent("VER_" + htpCode + "_VALUE", k -> 0);
    }


    public void versionControl(CommonMessage request, String addr) throws TLQClientException {
        // When this server has reported protocols, the version used is the lower of the server and
        // client versions. For example, server 2 and client 1 gives 1.
        if (addr != null && htpProtocolTable.containsKey(addr)) {
            int serverVersion = getServerVersion(request.getCommandType(), addr);
            int clientVersion = getClientVersion(request.getCommandType());
            request.setVersion(Math.min(serverVersion, clientVersion));
            processRequestCommand(request);
        } else if (1 == request.getCommandType()) {
            request.setVersion(1);
        } else {
            throw new TLQClientException(11014, "Server protocol version not found");
        }

    }


    /**
     * 为版本控制注册request 处理类
     */
    public void registerProcessor(int requestCode, RequestVersionProcessor processor) {
        // A null processor is ignored, and a second registration for the same code replaces the
        // first.
        if (processor != null) {
            processorTable.put(requestCode, processor);
        }
    }

    /**
     * 处理对应的request
     */
    private void processRequestCommand(CommonMessage msg) throws TLQClientException {
        RequestVersionProcessor matched = this.processorTable.get(msg.getCommandType());
        if (null != matched) {
            matched.processRequest(msg);
        }
    }
}
