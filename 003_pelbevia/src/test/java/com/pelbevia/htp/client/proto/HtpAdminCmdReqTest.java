/*
 * Builds an admin request from a common header, three attributes and a nested topic-config
 * payload, then serializes it and parses it back, checking that every part survives. It first
 * checks that HtpAdmin's field types are the very descriptor objects of CommonHeader, so the
 * header and attribute messages used here are the ones the request type declares.
 */
package com.pelbevia.htp.client.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * An admin command built the way the client encodes it (command 2100) keeps its header and
 * attributes through serialization, against a Common.proto that HtpAdmin's descriptor accepts.
 */
class HtpAdminCmdReqTest {

    @Test
    void adminRequestSurvivesSerializationWithCommonHeaderTypes() throws Exception {
        // HtpAdmin's embedded descriptor names the Common and HtpAttr messages of Common.proto.
        Descriptors.Descriptor reqType = HtpAdmin.getDescriptor().findMessageTypeByName("HtpAdminCmdReq");
        // assertSame checks identity, so the field types must be CommonHeader's own descriptor
        // objects, not copies with equal names.
        assertSame(CommonHeader.Common.getDescriptor(), reqType.findFieldByName("common_header").getMessageType());
        assertSame(CommonHeader.HtpAttr.getDescriptor(), reqType.findFieldByName("attrs").getMessageType());

        // The domain name carries a trailing NUL character, which the check at the end expects to
        // still be there after two parses.
        Broker.htp_domain_config.Builder domain = Broker.htp_domain_config.newBuilder()
                .setDomainName(ByteString.copyFromUtf8("ns1" + '\0'));
        byte[] requestData = Broker.bn_topic_config_proto_data.newBuilder().addDomainConfigs(domain).build().toByteArray();

        // The header's key and value end in a NUL, while the attribute names below are the plain
        // enum names; the name asserts after parsing rely on that difference.
        CommonHeader.Common header = CommonHeader.Common.newBuilder()
                .addAttrs(CommonHeader.KeyValueAttr.newBuilder()
                        .setKey(ByteString.copyFromUtf8(CommonHeader.HtpAttrType.ACCESS_KEY.name() + '\0'))
                        .setValue(ByteString.copyFromUtf8("admin" + '\0')))
                .setVersion(1)
                .build();
        HtpAdmin.HtpAdminCmdReq request = HtpAdmin.HtpAdminCmdReq.newBuilder()
                .setCommonHeader(header)
                .addAttrs(attr(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name()))
                .addAttrs(attr(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name()))
                .addAttrs(CommonHeader.HtpAttr.newBuilder()
                        .setName(ByteString.copyFromUtf8(CommonHeader.HtpAttrType.REQUEST_DATA.name()))
                        .setValue(ByteString.copyFrom(requestData)))
                .build();

        // A full round trip through the wire format; the equality checks below compare the parsed
        // messages field by field.
        HtpAdmin.HtpAdminCmdReq parsed = HtpAdmin.HtpAdminCmdReq.parseFrom(request.toByteArray());

        assertEquals(header, parsed.getCommonHeader());
        List<CommonHeader.HtpAttr> attrs = parsed.getAttrsList();
        // Repeated attributes keep their order, so indexes 0 to 2 match the order in which they
        // were added.
        assertEquals(3, attrs.size());
        assertEquals("ADMIN_CODE", attrs.get(0).getName().toStringUtf8());
        assertEquals("TOPIC_CONFIG", attrs.get(0).getValue().toStringUtf8());
        assertEquals("ADMIN_OPERATION", attrs.get(1).getName().toStringUtf8());
        assertEquals("QUERY_OP", attrs.get(1).getValue().toStringUtf8());
        assertEquals("REQUEST_DATA", attrs.get(2).getName().toStringUtf8());
        // The payload is checked twice: once as raw bytes, and once parsed back as topic config to
        // reach the domain name.
        assertArrayEquals(requestData, attrs.get(2).getValue().toByteArray());
        assertEquals("ns1\0", Broker.bn_topic_config_proto_data.parseFrom(attrs.get(2).getValue())
                .getDomainConfigs(0).getDomainName().toStringUtf8());
    }

    /**
     * Builds a name/value attribute with both sides as UTF-8 text and no trailing NUL.
     */
    private static CommonHeader.HtpAttr attr(String name, String value) {
        return CommonHeader.HtpAttr.newBuilder()
                .setName(ByteString.copyFromUtf8(name))
                .setValue(ByteString.copyFromUtf8(value))
                .build();
    }
}
