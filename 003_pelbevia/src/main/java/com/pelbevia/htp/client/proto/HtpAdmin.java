/*
 * Defines the wire types for admin commands. There is an enum of numeric admin operation codes,
 * plus a request message and a response message. Each message holds an optional Common header and
 * an ordered list of HtpAttr entries. Callers fill a message through its nested Builder, which
 * keeps each field either as a plain value or, once asked for, in a lazily created field builder;
 * buildPartial then hands the values to an immutable message. Messages go out through writeTo and
 * getSerializedSize and come back through the static PARSER, which feeds a CodedInputStream into
 * Builder.mergeFrom. The outer static block builds the file descriptor from embedded serialized
 * data and the CommonHeader descriptor, and all descriptor and reflection-table lookups here read
 * from it.
 */
package com.pelbevia.htp.client.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the enum, the two message types and the descriptors they share; the private
 * constructor below stops it from being instantiated.
 */
public final class HtpAdmin {
    private HtpAdmin() {}
    /**
     * The body is empty, so calling this leaves the given registry unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // Casts to the lite overload, so both registry kinds reach the same empty body.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }
    /**
     * Protobuf enum {@code HtpAdminCode}
     */
    public enum HtpAdminCode
            implements ProtocolMessageEnum {
        /**
         * <pre>
         * 未定义
         * </pre>
         *
         * <code>UNKNOWN_ADMIN_CODE = 0;</code>
         */
        UNKNOWN_ADMIN_CODE(0),
        /**
         * <pre>
         * 域配置类
         * </pre>
         *
         * <code>DOMAIN_CONFIG = 8010;</code>
         */
        DOMAIN_CONFIG(8010),
        /**
         * <pre>
         * 主题配置类
         * </pre>
         *
         * <code>TOPIC_CONFIG = 8011;</code>
         */
        TOPIC_CONFIG(8011),
        /**
         * <code>ACL_ACCOUNT = 8012;</code>
         */
        ACL_ACCOUNT(8012),
        /**
         * <code>BROKER_CONFIG = 8013;</code>
         */
        BROKER_CONFIG(8013),
        /**
         * <code>CONSUMER_GROUP = 8014;</code>
         */
        CONSUMER_GROUP(8014),
        /**
         * <code>CONSUMER_GROUP_PROGRESS = 8015;</code>
         */
        CONSUMER_GROUP_PROGRESS(8015),
        /**
         * <code>LICENSE_CONFIG = 8016;</code>
         */
        LICENSE_CONFIG(8016),
        /**
         * <code>MESSAGE_COUNT = 8017;</code>
         */
        MESSAGE_COUNT(8017),
        /**
         * <pre>
         * 白名单类命令
         * </pre>
         *
         * <code>ACL_WHITEADDR = 8018;</code>
         */
        ACL_WHITEADDR(8018),
        /**
         * <pre>
         * 获取集群名
         * </pre>
         *
         * <code>CLUSTER_NAME_CODE = 8019;</code>
         */
        CLUSTER_NAME_CODE(8019),
        /**
         * <pre>
         * 查询Broker配置
         * </pre>
         *
         * <code>BROKER_CONFIG_QUERY = 8020;</code>
         */
        BROKER_CONFIG_QUERY(8020),
        /**
         * <pre>
         * 查询Broker集群存储资源
         * </pre>
         *
         * <code>BROKER_RESOURCES = 8021;</code>
         */
        BROKER_RESOURCES(8021),
        /**
         * <pre>
         * 定时消息数据分布统计
         * </pre>
         *
         * <code>SCHEDULED_MSG_STATISTICS = 8022;</code>
         */
        SCHEDULED_MSG_STATISTICS(8022),
        /**
         * <pre>
         * 定时消息明细统计
         * </pre>
         *
         * <code>SCHEDULED_MSG_DATA = 8023;</code>
         */
        SCHEDULED_MSG_DATA(8023),
        /**
         * Stands for a wire number not listed above. getNumber and getValueDescriptor throw for
         * it, and forNumber never returns it. Among the methods here, only valueOf with a
         * descriptor index of -1 yields it.
         */
        UNRECOGNIZED(-1),
        ;

        /**
         * <pre>
         * 未定义
         * </pre>
         *
         * <code>UNKNOWN_ADMIN_CODE = 0;</code>
         */
        public static final int UNKNOWN_ADMIN_CODE_VALUE = 0;
        /**
         * <pre>
         * 域配置类
         * </pre>
         *
         * <code>DOMAIN_CONFIG = 8010;</code>
         */
        public static final int DOMAIN_CONFIG_VALUE = 8010;
        /**
         * <pre>
         * 主题配置类
         * </pre>
         *
         * <code>TOPIC_CONFIG = 8011;</code>
         */
        public static final int TOPIC_CONFIG_VALUE = 8011;
        /**
         * <code>ACL_ACCOUNT = 8012;</code>
         */
        public static final int ACL_ACCOUNT_VALUE = 8012;
        /**
         * <code>BROKER_CONFIG = 8013;</code>
         */
        public static final int BROKER_CONFIG_VALUE = 8013;
        /**
         * <code>CONSUMER_GROUP = 8014;</code>
         */
        public static final int CONSUMER_GROUP_VALUE = 8014;
        /**
         * <code>CONSUMER_GROUP_PROGRESS = 8015;</code>
         */
        public static final int CONSUMER_GROUP_PROGRESS_VALUE = 8015;
        /**
         * <code>LICENSE_CONFIG = 8016;</code>
         */
        public static final int LICENSE_CONFIG_VALUE = 8016;
        /**
         * <code>MESSAGE_COUNT = 8017;</code>
         */
        public static final int MESSAGE_COUNT_VALUE = 8017;
        /**
         * <pre>
         * 白名单类命令
         * </pre>
         *
         * <code>ACL_WHITEADDR = 8018;</code>
         */
        public static final int ACL_WHITEADDR_VALUE = 8018;
        /**
         * <pre>
         * 获取集群名
         * </pre>
         *
         * <code>CLUSTER_NAME_CODE = 8019;</code>
         */
        public static final int CLUSTER_NAME_CODE_VALUE = 8019;
        /**
         * <pre>
         * 查询Broker配置
         * </pre>
         *
         * <code>BROKER_CONFIG_QUERY = 8020;</code>
         */
        public static final int BROKER_CONFIG_QUERY_VALUE = 8020;
        /**
         * <pre>
         * 查询Broker集群存储资源
         * </pre>
         *
         * <code>BROKER_RESOURCES = 8021;</code>
         */
        public static final int BROKER_RESOURCES_VALUE = 8021;
        /**
         * <pre>
         * 定时消息数据分布统计
         * </pre>
         *
         * <code>SCHEDULED_MSG_STATISTICS = 8022;</code>
         */
        public static final int SCHEDULED_MSG_STATISTICS_VALUE = 8022;
        /**
         * <pre>
         * 定时消息明细统计
         * </pre>
         *
         * <code>SCHEDULED_MSG_DATA = 8023;</code>
         */
        public static final int SCHEDULED_MSG_DATA_VALUE = 8023;


        /**
         * Returns the number used on the wire, e.g. 8013 for BROKER_CONFIG. UNRECOGNIZED carries
         * -1, which is no real code, so asking for its number throws instead of quietly returning
         * -1.
         */
        public final int getNumber() {
            if (this == UNRECOGNIZED) {
                throw new java.lang.IllegalArgumentException(
                        "Can't get the number of an unknown enum value.");
            }
            return value;
        }

        /**
         * @deprecated Use {@link #forNumber(int)} instead.
         */
        @java.lang.Deprecated
        public static HtpAdminCode valueOf(int value) {
            // Behaves exactly like forNumber, including the null result for unlisted numbers.
            return forNumber(value);
        }

        public static HtpAdminCode forNumber(int value) {
            // Maps a wire number to its constant through a plain switch, e.g. 8015 gives
            // CONSUMER_GROUP_PROGRESS. An unlisted number such as 8024 or -1 gives null, not
            // UNRECOGNIZED, so callers must check for null before use.
            switch (value) {
                case 0: return UNKNOWN_ADMIN_CODE;
                case 8010: return DOMAIN_CONFIG;
                case 8011: return TOPIC_CONFIG;
                case 8012: return ACL_ACCOUNT;
                case 8013: return BROKER_CONFIG;
                case 8014: return CONSUMER_GROUP;
                case 8015: return CONSUMER_GROUP_PROGRESS;
                case 8016: return LICENSE_CONFIG;
                case 8017: return MESSAGE_COUNT;
                case 8018: return ACL_WHITEADDR;
                case 8019: return CLUSTER_NAME_CODE;
                case 8020: return BROKER_CONFIG_QUERY;
                case 8021: return BROKER_RESOURCES;
                case 8022: return SCHEDULED_MSG_STATISTICS;
                case 8023: return SCHEDULED_MSG_DATA;
                default: return null;
            }
        }

        public static Internal.EnumLiteMap<HtpAdminCode>
        internalGetValueMap() {
            // Handed to the protobuf runtime, which uses it to turn parsed numbers into constants.
            return internalValueMap;
        }
        /**
         * Stateless lookup object that delegates to forNumber, so it gives the same null for
         * unlisted numbers.
         */
        private static final Internal.EnumLiteMap<
                HtpAdminCode> internalValueMap =
                new Internal.EnumLiteMap<HtpAdminCode>() {
                    public HtpAdminCode findValueByNumber(int number) {
                        return HtpAdminCode.forNumber(number);
                    }
                };

        public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // UNRECOGNIZED has no entry in the descriptor's value list, so the ordinal lookup
            // below would reach past the listed values.
            if (this == UNRECOGNIZED) {
                throw new java.lang.IllegalStateException(
                        "Can't get the descriptor of an unrecognized enum value.");
            }
            // Relies on the constants being declared in the same order as the descriptor lists its
            // values. TOPIC_CONFIG has ordinal 2 and so maps to the third descriptor value.
            return getDescriptor().getValues().get(ordinal());
        }
        public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }
        public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
            // The admin code enum is the first enum type in this file's descriptor. Reaching
            // HtpAdmin.getDescriptor runs the outer class's static block if it has not run yet.
            return HtpAdmin.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Snapshot of values(), taken once because each values() call returns a fresh array copy.
         * Its last element is UNRECOGNIZED.
         */
        private static final HtpAdminCode[] VALUES = values();

        public static HtpAdminCode valueOf(
                com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
            // Identity check, so a value descriptor from any other enum type is rejected instead
            // of being mapped by index.
            if (desc.getType() != getDescriptor()) {
                throw new java.lang.IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // An index of -1 marks a value this enum does not know, and that maps to UNRECOGNIZED.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            // Indexes by descriptor position, again assuming that position equals the constant's
            // ordinal.
            return VALUES[desc.getIndex()];
        }

        /**
         * Wire number passed to each constant's constructor; it is read only through getNumber.
         */
        private final int value;

        private HtpAdminCode(int value) {
            this.value = value;
        }
    }

    /**
     * Read-only view shared by the request message and its Builder, so code that only reads can
     * accept either one.
     */
    public interface HtpAdminCmdReqOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>.Common common_header = 1;</code>
         */
        boolean hasCommonHeader();
        /**
         * <code>.Common common_header = 1;</code>
         */
        CommonHeader.Common getCommonHeader();
        /**
         * <code>.Common common_header = 1;</code>
         */
        CommonHeader.CommonOrBuilder getCommonHeaderOrBuilder();

        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        List<CommonHeader.HtpAttr>
        getAttrsList();
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        CommonHeader.HtpAttr getAttrs(int index);
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        int getAttrsCount();
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        List<? extends CommonHeader.HtpAttrOrBuilder>
        getAttrsOrBuilderList();
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        CommonHeader.HtpAttrOrBuilder getAttrsOrBuilder(
                int index);
    }
    /**
     * Protobuf type {@code HtpAdminCmdReq}
     */
    public  static final class HtpAdminCmdReq extends
            GeneratedMessageV3 implements
            HtpAdminCmdReqOrBuilder {
        /**
         * Fixed version number for Java serialization of the message object.
         */
        private static final long serialVersionUID = 0L;
        // Use HtpAdminCmdReq.newBuilder() to construct.
        private HtpAdminCmdReq(GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes state such as unknown fields from the builder;
            // buildPartial sets the declared fields on the new object after this returns.
            super(builder);
        }
        private HtpAdminCmdReq() {
            // Sets up the empty request used as DEFAULT_INSTANCE. The header stays null, meaning
            // absent, and the attribute list is an immutable empty list, so attrs_ is never null.
            attrs_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Reflection hook the runtime uses to create a blank instance of this type.
            return new HtpAdminCmdReq();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            // Holds fields whose numbers were neither 1 nor 2 when parsed. writeTo appends them
            // again, so such data survives a parse and re-serialize round trip.
            return this.unknownFields;
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the descriptor that the outer class's static block assigns.
            return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdReq_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // ensureFieldAccessorsInitialized binds the field names listed in the static block to
            // the accessor methods of this class and its Builder on first use; later calls reuse
            // the bound table.
            return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdReq_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            HtpAdminCmdReq.class, Builder.class);
        }

        /**
         * Field number of the header; it appears inside the tag value 10 that Builder.mergeFrom
         * matches.
         */
        public static final int COMMON_HEADER_FIELD_NUMBER = 1;
        /**
         * Null means the header is absent; no separate presence bit exists.
         */
        private CommonHeader.Common commonHeader_;
        /**
         * <code>.Common common_header = 1;</code>
         */
        public boolean hasCommonHeader() {
            return commonHeader_ != null;
        }
        /**
         * <code>.Common common_header = 1;</code>
         */
        public CommonHeader.Common getCommonHeader() {
            // Never returns null. An absent header reads as the default Common instance, so only
            // hasCommonHeader can tell an absent header from a present one holding defaults.
            return commonHeader_ == null ? CommonHeader.Common.getDefaultInstance() : commonHeader_;
        }
        /**
         * <code>.Common common_header = 1;</code>
         */
        public CommonHeader.CommonOrBuilder getCommonHeaderOrBuilder() {
            return getCommonHeader();
        }

        /**
         * Field number of the attribute list; each element goes on the wire under tag value 18.
         */
        public static final int ATTRS_FIELD_NUMBER = 2;
        /**
         * Never null. It holds either the shared empty list or a list handed over by the builder,
         * and buildPartial wraps that list as unmodifiable when the builder owned a mutable copy.
         */
        private List<CommonHeader.HtpAttr> attrs_;
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public List<CommonHeader.HtpAttr> getAttrsList() {
            // Returns the internal list itself; no copy is made.
            return attrs_;
        }
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public List<? extends CommonHeader.HtpAttrOrBuilder>
        getAttrsOrBuilderList() {
            // Same list as getAttrsList; each HtpAttr is already an HtpAttrOrBuilder, so no
            // conversion takes place.
            return attrs_;
        }
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public int getAttrsCount() {
            // Zero for a request with no attributes.
            return attrs_.size();
        }
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public CommonHeader.HtpAttr getAttrs(int index) {
            // The index must lie between 0 and getAttrsCount()-1; any other index makes the list
            // throw IndexOutOfBoundsException.
            return attrs_.get(index);
        }
        /**
         * <pre>
         * 命令请求信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public CommonHeader.HtpAttrOrBuilder getAttrsOrBuilder(
                int index) {
            return attrs_.get(index);
        }

        /**
         * Caches the isInitialized result: -1 means not yet checked, 1 means initialized, 0 means
         * not.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // With no required fields there is nothing to check, so the first call stores 1 and
            // every later call returns true from the cache.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Writes the header as field 1 only when it is present, so an absent header costs no
            // bytes.
            if (commonHeader_ != null) {
                output.writeMessage(1, getCommonHeader());
            }
            // Writes each attribute as its own field 2 entry in list order, so a parser rebuilds
            // the same order. An empty list writes nothing.
            for (int i = 0; i < attrs_.size(); i++) {
                output.writeMessage(2, attrs_.get(i));
            }
            // Unknown fields go last, after the declared ones.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize stays -1 until the first call; the message is immutable, so the cached
            // size stays valid.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (commonHeader_ != null) {
                // computeMessageSize counts the tag, the length prefix and the body, so a 10-byte
                // header costs 1 + 1 + 10 = 12 bytes.
                size += CodedOutputStream
                        .computeMessageSize(1, getCommonHeader());
            }
            // Uses the same conditions as writeTo, so the computed size matches the bytes actually
            // written; length-prefixed output depends on that.
            for (int i = 0; i < attrs_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(2, attrs_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // An object of another type falls back to the superclass comparison instead of
            // returning false at once.
            if (!(obj instanceof HtpAdminCmdReq)) {
                return super.equals(obj);
            }
            HtpAdminCmdReq other = (HtpAdminCmdReq) obj;

            // A present header and an absent one count as different, even if the present header
            // holds only defaults. The test follows hasCommonHeader, not getCommonHeader.
            if (hasCommonHeader() != other.hasCommonHeader()) return false;
            if (hasCommonHeader()) {
                if (!getCommonHeader()
                        .equals(other.getCommonHeader())) return false;
            }
            // Compares the lists in order, so the same attributes in a different order make the
            // requests unequal.
            if (!getAttrsList()
                    .equals(other.getAttrsList())) return false;
            // Unknown fields count too, so two requests that differ only in undeclared fields are
            // unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // 0 marks "not computed yet". A hash that happens to be 0 is recomputed on every call
            // but is still correct.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Starts from the descriptor's hash, so messages of different types with equal field
            // values tend to hash differently.
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasCommonHeader()) {
                // Mixes in the field number and the value only when the header is present, keeping
                // the hash in step with equals.
                hash = (37 * hash) + COMMON_HEADER_FIELD_NUMBER;
                hash = (53 * hash) + getCommonHeader().hashCode();
            }
            // An empty list adds nothing, which matches equals treating two empty lists as equal.
            if (getAttrsCount() > 0) {
                hash = (37 * hash) + ATTRS_FIELD_NUMBER;
                hash = (53 * hash) + getAttrsList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static HtpAdminCmdReq parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            // The ByteBuffer, ByteString and byte-array overloads all parse through PARSER and
            // report malformed input as InvalidProtocolBufferException.
            return PARSER.parseFrom(data);
        }
        public static HtpAdminCmdReq parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static HtpAdminCmdReq parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static HtpAdminCmdReq parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static HtpAdminCmdReq parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static HtpAdminCmdReq parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static HtpAdminCmdReq parseFrom(InputStream input)
                throws IOException {
            // The stream overloads go through parseWithIOException, which rethrows a stream
            // failure as the underlying IOException instead of a parse exception.
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static HtpAdminCmdReq parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static HtpAdminCmdReq parseDelimitedFrom(InputStream input)
                throws IOException {
            // Reads a varint length prefix first and parses only that many bytes, so several
            // messages can follow one another on one stream.
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static HtpAdminCmdReq parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static HtpAdminCmdReq parseFrom(
                CodedInputStream input)
                throws IOException {
            // Parses from a CodedInputStream the caller already holds; its position and limits
            // stay under the caller's control.
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static HtpAdminCmdReq parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            // The default instance's toBuilder skips merging, so this is a new empty Builder.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(HtpAdminCmdReq prototype) {
            // Starts empty and merges the prototype in, taking its header, attributes and unknown
            // fields.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // Shortcut for the default instance; any other request is merged into a new builder
            // field by field.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Builder tied to a parent builder and reporting its changes to that parent; the
            // runtime uses it when this request is edited as a nested field.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code HtpAdminCmdReq}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                HtpAdminCmdReqOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor as the message type.
                return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdReq_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdReq_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                HtpAdminCmdReq.class, HtpAdminCmdReq.Builder.class);
            }

            // Construct using com.pelbevia.htp.client.proto.HtpAdmin.HtpAdminCmdReq.newBuilder()
            private Builder() {
            }

            private Builder(
                    BuilderParent parent) {
                // Keeps the parent, so that onChanged calls reach it.
                super(parent);
            }
            @Override
            public Builder clear() {
                // The superclass resets unknown fields; the lines below reset the declared ones.
                super.clear();
                // Drops both the header value and any header field builder, so hasCommonHeader
                // reads false afterwards.
                if (commonHeaderBuilder_ == null) {
                    commonHeader_ = null;
                } else {
                    commonHeader_ = null;
                    commonHeaderBuilder_ = null;
                }
                // Keeps an existing attribute field builder but empties it; otherwise it returns
                // to the shared empty list.
                if (attrsBuilder_ == null) {
                    attrs_ = Collections.emptyList();
                } else {
                    attrs_ = null;
                    attrsBuilder_.clear();
                }
                // Clears the ownership bit, so the shared empty list is copied before the next
                // add.
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdReq_descriptor;
            }

            @Override
            public HtpAdminCmdReq getDefaultInstanceForType() {
                return HtpAdminCmdReq.getDefaultInstance();
            }

            @Override
            public HtpAdminCmdReq build() {
                // isInitialized here always returns true, so build never throws at this check and
                // returns what buildPartial made.
                HtpAdminCmdReq result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public HtpAdminCmdReq buildPartial() {
                // The new message takes unknown fields through its constructor; the declared
                // fields are copied in below.
                HtpAdminCmdReq result = new HtpAdminCmdReq(this);
                int from_bitField0_ = bitField0_;
                // Takes the header from whichever holder is active; at most one of the two is
                // non-null at a time.
                if (commonHeaderBuilder_ == null) {
                    result.commonHeader_ = commonHeader_;
                } else {
                    result.commonHeader_ = commonHeaderBuilder_.build();
                }
                if (attrsBuilder_ == null) {
                    // Bit 0 set means the builder owns a mutable ArrayList. It is wrapped as
                    // unmodifiable and the bit cleared, so a later edit on this builder copies the
                    // list rather than changing the one the message now holds.
                    if (((bitField0_ & 0x00000001) != 0)) {
                        attrs_ = Collections.unmodifiableList(attrs_);
                        // Example: add a, build message m1 holding [a], then add b.
                        // ensureAttrsIsMutable copies first, so the builder holds [a, b] while m1
                        // still holds [a].
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.attrs_ = attrs_;
                } else {
                    // In field-builder mode the field builder produces the list handed to the
                    // message.
                    result.attrs_ = attrsBuilder_.build();
                }
                // When a parent is attached, this marks the builder clean, so its next change
                // notifies the parent again.
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                // clone and the reflective setters below only narrow the return type to this
                // Builder; the superclass does the work.
                return super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                // A request takes the typed path below. Any other Message is merged by the
                // superclass through reflection on matching fields.
                if (other instanceof HtpAdminCmdReq) {
                    return mergeFrom((HtpAdminCmdReq)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(HtpAdminCmdReq other) {
                // Merging the default instance changes nothing, so the method returns at once.
                if (other == HtpAdminCmdReq.getDefaultInstance()) return this;
                // The incoming header is merged into ours field by field rather than swapped in
                // whole.
                if (other.hasCommonHeader()) {
                    mergeCommonHeader(other.getCommonHeader());
                }
                if (attrsBuilder_ == null) {
                    // Appends the other list after ours: ours [a] and other [b, c] give [a, b, c].
                    if (!other.attrs_.isEmpty()) {
                        if (attrs_.isEmpty()) {
                            // With no attributes of our own, the other message's immutable list is
                            // shared rather than copied. The bit is cleared, so the first edit
                            // makes a private copy.
                            attrs_ = other.attrs_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensureAttrsIsMutable();
                            attrs_.addAll(other.attrs_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.attrs_.isEmpty()) {
                        // An empty field builder is thrown away in favour of sharing the other
                        // list. It is rebuilt only when alwaysUseFieldBuilders is set; otherwise
                        // the builder stays in plain-list mode.
                        if (attrsBuilder_.isEmpty()) {
                            attrsBuilder_.dispose();
                            attrsBuilder_ = null;
                            attrs_ = other.attrs_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            attrsBuilder_ =
                                    HtpAdminCmdReq.alwaysUseFieldBuilders ?
                                            getAttrsFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its own elements and appends the
                            // other ones.
                            attrsBuilder_.addAllMessages(other.attrs_);
                        }
                    }
                }
                // Merges the other message's unknown fields into this builder's own set.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected up front, before any bytes are read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // A tag packs field number and wire type as number * 8 + type. So 10 is
                        // field 1 and 18 is field 2, both length-delimited (type 2), and 0 means
                        // the input is used up.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Reads into the header field builder, so a header that appears
                                // twice on the wire is merged into the first rather than replacing
                                // it.
                                input.readMessage(
                                        getCommonHeaderFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                break;
                            } // case 10
                            case 18: {
                                // Each occurrence of tag 18 parses one whole HtpAttr and appends
                                // it, so wire order becomes list order.
                                CommonHeader.HtpAttr m =
                                        input.readMessage(
                                                CommonHeader.HtpAttr.parser(),
                                                extensionRegistry);
                                if (attrsBuilder_ == null) {
                                    ensureAttrsIsMutable();
                                    attrs_.add(m);
                                } else {
                                    attrsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            default: {
                                // Any other tag is kept as an unknown field. A false return means
                                // an end-group tag, which ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // unwrapIOException hands back the underlying IOException when the parse error
                    // wraps one, so stream failures reach the caller as they were.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on both success and failure, so a parent builder learns of fields
                    // merged before an error.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Bit 0x1 set means attrs_ is a mutable ArrayList private to this builder. When it is
             * clear, the list may be shared and must be copied before any change.
             */
            private int bitField0_;

            /**
             * Plain header value, used only while commonHeaderBuilder_ is null.
             */
            private CommonHeader.Common commonHeader_;
            /**
             * Once created, this holds the header and commonHeader_ stays null, until clear or
             * clearCommonHeader drops it.
             */
            private SingleFieldBuilderV3<
                    CommonHeader.Common, CommonHeader.Common.Builder, CommonHeader.CommonOrBuilder> commonHeaderBuilder_;
            /**
             * <code>.Common common_header = 1;</code>
             */
            public boolean hasCommonHeader() {
                // True as soon as a header field builder exists, even one never edited, e.g. right
                // after getCommonHeaderBuilder.
                return commonHeaderBuilder_ != null || commonHeader_ != null;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public CommonHeader.Common getCommonHeader() {
                // Reads from whichever holder is active, falling back to the default Common when
                // neither holds a value.
                if (commonHeaderBuilder_ == null) {
                    return commonHeader_ == null ? CommonHeader.Common.getDefaultInstance() : commonHeader_;
                } else {
                    return commonHeaderBuilder_.getMessage();
                }
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder setCommonHeader(CommonHeader.Common value) {
                if (commonHeaderBuilder_ == null) {
                    // A null header is refused here; clearCommonHeader is the way to remove it.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    commonHeader_ = value;
                    onChanged();
                } else {
                    commonHeaderBuilder_.setMessage(value);
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder setCommonHeader(
                    CommonHeader.Common.Builder builderForValue) {
                if (commonHeaderBuilder_ == null) {
                    // Builds the given builder at once, so later changes to builderForValue do not
                    // reach this request.
                    commonHeader_ = builderForValue.build();
                    onChanged();
                } else {
                    commonHeaderBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder mergeCommonHeader(CommonHeader.Common value) {
                if (commonHeaderBuilder_ == null) {
                    // With a header already set, the two are combined through a fresh Common
                    // builder, and buildPartial skips required-field checks. Without one, the
                    // given header is taken as it is.
                    if (commonHeader_ != null) {
                        commonHeader_ =
                                CommonHeader.Common.newBuilder(commonHeader_).mergeFrom(value).buildPartial();
                    } else {
                        commonHeader_ = value;
                    }
                    onChanged();
                } else {
                    commonHeaderBuilder_.mergeFrom(value);
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder clearCommonHeader() {
                // Both paths leave the header absent; an existing field builder is discarded
                // rather than emptied.
                if (commonHeaderBuilder_ == null) {
                    commonHeader_ = null;
                    onChanged();
                } else {
                    commonHeader_ = null;
                    commonHeaderBuilder_ = null;
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public CommonHeader.Common.Builder getCommonHeaderBuilder() {

                // Reports a change before handing out the builder, since the caller is expected to
                // edit it. After this call hasCommonHeader is true.
                onChanged();
                return getCommonHeaderFieldBuilder().getBuilder();
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public CommonHeader.CommonOrBuilder getCommonHeaderOrBuilder() {
                // Returns a live view from the field builder when one exists; otherwise it returns
                // the stored or default message.
                if (commonHeaderBuilder_ != null) {
                    return commonHeaderBuilder_.getMessageOrBuilder();
                } else {
                    return commonHeader_ == null ?
                            CommonHeader.Common.getDefaultInstance() : commonHeader_;
                }
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            private SingleFieldBuilderV3<
                    CommonHeader.Common, CommonHeader.Common.Builder, CommonHeader.CommonOrBuilder>
            getCommonHeaderFieldBuilder() {
                if (commonHeaderBuilder_ == null) {
                    // Created lazily around the current or default header. It is linked to this
                    // builder for change notices and told whether this builder is clean.
                    commonHeaderBuilder_ = new SingleFieldBuilderV3<
                            CommonHeader.Common, CommonHeader.Common.Builder, CommonHeader.CommonOrBuilder>(
                            getCommonHeader(),
                            getParentForChildren(),
                            isClean());
                    // The field builder now owns the value; nulling commonHeader_ keeps the rule
                    // that at most one holder is non-null.
                    commonHeader_ = null;
                }
                return commonHeaderBuilder_;
            }

            /**
             * Starts on the immutable shared empty list; ensureAttrsIsMutable swaps in a private
             * copy before the first change.
             */
            private List<CommonHeader.HtpAttr> attrs_ = Collections.emptyList();
            private void ensureAttrsIsMutable() {
                // Copies only once. After the bit is set, further calls do nothing until
                // clearAttrs, clear or buildPartial clears it again.
                if (!((bitField0_ & 0x00000001) != 0)) {
                    attrs_ = new ArrayList<CommonHeader.HtpAttr>(attrs_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * When non-null, every list operation goes through it and attrs_ is null.
             */
            private RepeatedFieldBuilderV3<
                    CommonHeader.HtpAttr, CommonHeader.HtpAttr.Builder, CommonHeader.HtpAttrOrBuilder> attrsBuilder_;

            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public List<CommonHeader.HtpAttr> getAttrsList() {
                if (attrsBuilder_ == null) {
                    // An unmodifiable view, not a copy; it shows later in-place edits to the
                    // builder's list.
                    return Collections.unmodifiableList(attrs_);
                } else {
                    return attrsBuilder_.getMessageList();
                }
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public int getAttrsCount() {
                if (attrsBuilder_ == null) {
                    // Both paths count the same elements; only the holder differs.
                    return attrs_.size();
                } else {
                    return attrsBuilder_.getCount();
                }
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr getAttrs(int index) {
                if (attrsBuilder_ == null) {
                    return attrs_.get(index);
                } else {
                    return attrsBuilder_.getMessage(index);
                }
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder setAttrs(
                    int index, CommonHeader.HtpAttr value) {
                if (attrsBuilder_ == null) {
                    // Null elements are refused on the plain-list path before the list is copied.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAttrsIsMutable();
                    // An index outside 0 to getAttrsCount()-1 makes List.set throw
                    // IndexOutOfBoundsException.
                    attrs_.set(index, value);
                    onChanged();
                } else {
                    attrsBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder setAttrs(
                    int index, CommonHeader.HtpAttr.Builder builderForValue) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    // The value is built now, so later edits to builderForValue are not seen here.
                    attrs_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    attrsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(CommonHeader.HtpAttr value) {
                if (attrsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAttrsIsMutable();
                    // Appends at the end, once ensureAttrsIsMutable has made the list a private
                    // ArrayList.
                    attrs_.add(value);
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(
                    int index, CommonHeader.HtpAttr value) {
                if (attrsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAttrsIsMutable();
                    // Inserts at index and shifts later elements right. The index may equal
                    // getAttrsCount() to append, e.g. index 2 on a two-element list.
                    attrs_.add(index, value);
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(index, value);
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(
                    CommonHeader.HtpAttr.Builder builderForValue) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    attrs_.add(builderForValue.build());
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(
                    int index, CommonHeader.HtpAttr.Builder builderForValue) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    // Same shifting insert as the value overload, using a snapshot built from
                    // builderForValue.
                    attrs_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAllAttrs(
                    Iterable<? extends CommonHeader.HtpAttr> values) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    // AbstractMessageLite.Builder.addAll copies the elements of values into attrs_
                    // in iteration order.
                    AbstractMessageLite.Builder.addAll(
                            values, attrs_);
                    onChanged();
                } else {
                    attrsBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder clearAttrs() {
                if (attrsBuilder_ == null) {
                    // Swaps in the shared empty list and clears the ownership bit rather than
                    // emptying the old list, which a built message may still hold when the bit is
                    // clear.
                    attrs_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    attrsBuilder_.clear();
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder removeAttrs(int index) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    // Removes by position and shifts later elements left; an out-of-range index
                    // throws.
                    attrs_.remove(index);
                    onChanged();
                } else {
                    attrsBuilder_.remove(index);
                }
                return this;
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr.Builder getAttrsBuilder(
                    int index) {
                // Switches the list into field-builder mode, then returns a builder for the
                // element whose edits flow back into this list.
                return getAttrsFieldBuilder().getBuilder(index);
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttrOrBuilder getAttrsOrBuilder(
                    int index) {
                if (attrsBuilder_ == null) {
                    // In plain-list mode the stored message itself serves as the read-only view.
                    return attrs_.get(index);  } else {
                    return attrsBuilder_.getMessageOrBuilder(index);
                }
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public List<? extends CommonHeader.HtpAttrOrBuilder>
            getAttrsOrBuilderList() {
                if (attrsBuilder_ != null) {
                    // Gives a live view from the field builder when present; otherwise it gives an
                    // unmodifiable view of the plain list.
                    return attrsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(attrs_);
                }
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr.Builder addAttrsBuilder() {
                // Appends an empty HtpAttr and returns its builder, so the new element can be
                // filled in place.
                return getAttrsFieldBuilder().addBuilder(
                        CommonHeader.HtpAttr.getDefaultInstance());
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr.Builder addAttrsBuilder(
                    int index) {
                // Inserts the empty element at index, shifting later elements right.
                return getAttrsFieldBuilder().addBuilder(
                        index, CommonHeader.HtpAttr.getDefaultInstance());
            }
            /**
             * <pre>
             * 命令请求信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public List<CommonHeader.HtpAttr.Builder>
            getAttrsBuilderList() {
                // Returns builders for all elements; getting them switches the list into
                // field-builder mode.
                return getAttrsFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    CommonHeader.HtpAttr, CommonHeader.HtpAttr.Builder, CommonHeader.HtpAttrOrBuilder>
            getAttrsFieldBuilder() {
                if (attrsBuilder_ == null) {
                    // The flag tells the field builder whether attrs_ is a private mutable list it
                    // may change directly or a shared one it must copy first.
                    attrsBuilder_ = new RepeatedFieldBuilderV3<
                            CommonHeader.HtpAttr, CommonHeader.HtpAttr.Builder, CommonHeader.HtpAttrOrBuilder>(
                            attrs_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean());
                    // The field builder now holds the list, so attrs_ is nulled and each list
                    // method checks attrsBuilder_ first.
                    attrs_ = null;
                }
                return attrsBuilder_;
            }
            /**
             * Both overrides only fix the return type, and final stops further overriding.
             */
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Single shared empty request. newBuilder, toBuilder and the typed mergeFrom compare
         * against it by identity.
         */
        private static final HtpAdminCmdReq DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new HtpAdminCmdReq();
        }

        public static HtpAdminCmdReq getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<HtpAdminCmdReq>
                PARSER = new AbstractParser<HtpAdminCmdReq>() {
            @Override
            public HtpAdminCmdReq parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Parses into a fresh builder and returns buildPartial, so no required-field check
                // happens here.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Attaches whatever was read before the error, so callers can inspect the
                    // partial message through the exception.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // A missing-required-field failure is turned into a parse exception that
                    // carries the partial message.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Any other I/O failure is wrapped as a parse exception with the partial
                    // message attached.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static Parser<HtpAdminCmdReq> parser() {
            // Same object that getParserForType returns.
            return PARSER;
        }

        @Override
        public Parser<HtpAdminCmdReq> getParserForType() {
            return PARSER;
        }

        @Override
        public HtpAdminCmdReq getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by the response message and its Builder, with the same accessors as
     * the request view.
     */
    public interface HtpAdminCmdRespOrBuilder extends
            MessageOrBuilder {

        /**
         * <code>.Common common_header = 1;</code>
         */
        boolean hasCommonHeader();
        /**
         * <code>.Common common_header = 1;</code>
         */
        CommonHeader.Common getCommonHeader();
        /**
         * <code>.Common common_header = 1;</code>
         */
        CommonHeader.CommonOrBuilder getCommonHeaderOrBuilder();

        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        List<CommonHeader.HtpAttr>
        getAttrsList();
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        CommonHeader.HtpAttr getAttrs(int index);
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        int getAttrsCount();
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        List<? extends CommonHeader.HtpAttrOrBuilder>
        getAttrsOrBuilderList();
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        CommonHeader.HtpAttrOrBuilder getAttrsOrBuilder(
                int index);
    }
    /**
     * Protobuf type {@code HtpAdminCmdResp}
     */
    public  static final class HtpAdminCmdResp extends
            GeneratedMessageV3 implements
            HtpAdminCmdRespOrBuilder {
        /**
         * Fixed version number for Java serialization of the response object.
         */
        private static final long serialVersionUID = 0L;
        // Use HtpAdminCmdResp.newBuilder() to construct.
        private HtpAdminCmdResp(GeneratedMessageV3.Builder<?> builder) {
            // The superclass constructor takes unknown fields from the builder; the declared
            // fields are assigned by buildPartial afterwards.
            super(builder);
        }
        private HtpAdminCmdResp() {
            // Sets up the empty response behind DEFAULT_INSTANCE: no header and an immutable empty
            // attribute list, so attrs_ is never null.
            attrs_ = Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            // Lets the runtime create a blank response reflectively.
            return new HtpAdminCmdResp();
        }

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            // Fields with numbers other than 1 and 2 kept from parsing; writeTo emits them again
            // after the declared fields.
            return this.unknownFields;
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Descriptor assigned in the outer static block.
            return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdResp_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds the names "CommonHeader" and "Attrs" to the accessor methods on first use and
            // reuses the table afterwards.
            return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdResp_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            HtpAdminCmdResp.class, Builder.class);
        }

        /**
         * Header field number, matched through tag value 10 when parsing.
         */
        public static final int COMMON_HEADER_FIELD_NUMBER = 1;
        /**
         * Null stands for an absent header.
         */
        private CommonHeader.Common commonHeader_;
        /**
         * <code>.Common common_header = 1;</code>
         */
        public boolean hasCommonHeader() {
            return commonHeader_ != null;
        }
        /**
         * <code>.Common common_header = 1;</code>
         */
        public CommonHeader.Common getCommonHeader() {
            // Gives the default Common when the header is absent, so this getter never returns
            // null; presence must be read through hasCommonHeader.
            return commonHeader_ == null ? CommonHeader.Common.getDefaultInstance() : commonHeader_;
        }
        /**
         * <code>.Common common_header = 1;</code>
         */
        public CommonHeader.CommonOrBuilder getCommonHeaderOrBuilder() {
            return getCommonHeader();
        }

        /**
         * Attribute field number, matched through tag value 18 when parsing.
         */
        public static final int ATTRS_FIELD_NUMBER = 2;
        /**
         * Never null; holds the shared empty list or a list passed over by the builder.
         */
        private List<CommonHeader.HtpAttr> attrs_;
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public List<CommonHeader.HtpAttr> getAttrsList() {
            // Returned without copying.
            return attrs_;
        }
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public List<? extends CommonHeader.HtpAttrOrBuilder>
        getAttrsOrBuilderList() {
            // Same list typed as the read-only view.
            return attrs_;
        }
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public int getAttrsCount() {
            // Zero for a response without attributes.
            return attrs_.size();
        }
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public CommonHeader.HtpAttr getAttrs(int index) {
            // The index must lie within 0 to getAttrsCount()-1, or the list throws.
            return attrs_.get(index);
        }
        /**
         * <pre>
         * 命令响应信息
         * </pre>
         *
         * <code>repeated .HtpAttr attrs = 2;</code>
         */
        public CommonHeader.HtpAttrOrBuilder getAttrsOrBuilder(
                int index) {
            return attrs_.get(index);
        }

        /**
         * Cache of the initialization check: -1 unchecked, 1 true, 0 false.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            // The response declares no required fields, so the first check records true and later
            // calls return it from the cache.
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // The header is written as field 1 only when present.
            if (commonHeader_ != null) {
                output.writeMessage(1, getCommonHeader());
            }
            // Attributes follow as repeated field 2 entries in list order.
            for (int i = 0; i < attrs_.size(); i++) {
                output.writeMessage(2, attrs_.get(i));
            }
            // Unknown fields are written after the declared fields.
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            // Returns the cached size once computed; -1 means it has not been computed.
            if (size != -1) return size;

            size = 0;
            if (commonHeader_ != null) {
                // Counts the tag, the length varint and the header body, the same parts writeTo
                // emits.
                size += CodedOutputStream
                        .computeMessageSize(1, getCommonHeader());
            }
            // Applies writeTo's conditions, so the size and the written bytes agree.
            for (int i = 0; i < attrs_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(2, attrs_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            // Objects of another type go to the superclass comparison.
            if (!(obj instanceof HtpAdminCmdResp)) {
                return super.equals(obj);
            }
            HtpAdminCmdResp other = (HtpAdminCmdResp) obj;

            // Presence decides first: a response with a default header differs from one with no
            // header.
            if (hasCommonHeader() != other.hasCommonHeader()) return false;
            if (hasCommonHeader()) {
                if (!getCommonHeader()
                        .equals(other.getCommonHeader())) return false;
            }
            // Order-sensitive list comparison.
            if (!getAttrsList()
                    .equals(other.getAttrsList())) return false;
            // Unknown fields must match as well.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A cached hash of 0 cannot be told apart from "not computed", so such a hash is
            // recomputed each time.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Starts from the descriptor hash, then mixes in each present field with its field
            // number.
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasCommonHeader()) {
                hash = (37 * hash) + COMMON_HEADER_FIELD_NUMBER;
                hash = (53 * hash) + getCommonHeader().hashCode();
            }
            // Attributes count only when the list is non-empty, in step with equals.
            if (getAttrsCount() > 0) {
                hash = (37 * hash) + ATTRS_FIELD_NUMBER;
                hash = (53 * hash) + getAttrsList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static HtpAdminCmdResp parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            // The in-memory overloads delegate to PARSER and throw InvalidProtocolBufferException
            // on malformed bytes.
            return PARSER.parseFrom(data);
        }
        public static HtpAdminCmdResp parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static HtpAdminCmdResp parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static HtpAdminCmdResp parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static HtpAdminCmdResp parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static HtpAdminCmdResp parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static HtpAdminCmdResp parseFrom(InputStream input)
                throws IOException {
            // Stream overloads rethrow read failures as the stream's own IOException.
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static HtpAdminCmdResp parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static HtpAdminCmdResp parseDelimitedFrom(InputStream input)
                throws IOException {
            // Reads a varint length first, then exactly that many bytes for one response.
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static HtpAdminCmdResp parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static HtpAdminCmdResp parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static HtpAdminCmdResp parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            // toBuilder on the default instance returns a new empty Builder without merging.
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(HtpAdminCmdResp prototype) {
            // Copies the prototype's fields into a fresh builder by merging.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // Merges this response into a new builder unless it is the default instance.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Builder that reports changes to the given parent builder.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code HtpAdminCmdResp}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                HtpAdminCmdRespOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdResp_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdResp_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                HtpAdminCmdResp.class, HtpAdminCmdResp.Builder.class);
            }

            // Construct using com.pelbevia.htp.client.proto.HtpAdmin.HtpAdminCmdResp.newBuilder()
            private Builder() {
            }

            private Builder(
                    BuilderParent parent) {
                // Stores the parent for later onChanged notices.
                super(parent);
            }
            @Override
            public Builder clear() {
                // After the superclass resets unknown fields, the header holders are both emptied.
                super.clear();
                if (commonHeaderBuilder_ == null) {
                    commonHeader_ = null;
                } else {
                    commonHeader_ = null;
                    commonHeaderBuilder_ = null;
                }
                // An existing attribute field builder is emptied in place; otherwise the list goes
                // back to the shared empty list.
                if (attrsBuilder_ == null) {
                    attrs_ = Collections.emptyList();
                } else {
                    attrs_ = null;
                    attrsBuilder_.clear();
                }
                // Marks the list as not owned, so the next edit copies it.
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return com.pelbevia.htp.client.proto.HtpAdmin.internal_static_HtpAdminCmdResp_descriptor;
            }

            @Override
            public HtpAdminCmdResp getDefaultInstanceForType() {
                return HtpAdminCmdResp.getDefaultInstance();
            }

            @Override
            public HtpAdminCmdResp build() {
                // The check cannot fail, since isInitialized always returns true for this builder.
                HtpAdminCmdResp result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public HtpAdminCmdResp buildPartial() {
                // Unknown fields reach the response through its constructor; the declared fields
                // are set next.
                HtpAdminCmdResp result = new HtpAdminCmdResp(this);
                int from_bitField0_ = bitField0_;
                // Uses the field builder's output when it exists, else the plain value, which may
                // be null for an absent header.
                if (commonHeaderBuilder_ == null) {
                    result.commonHeader_ = commonHeader_;
                } else {
                    result.commonHeader_ = commonHeaderBuilder_.build();
                }
                if (attrsBuilder_ == null) {
                    // An owned mutable list is sealed as unmodifiable and disowned, so later
                    // builder edits copy it and leave the built response untouched.
                    if (((bitField0_ & 0x00000001) != 0)) {
                        attrs_ = Collections.unmodifiableList(attrs_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.attrs_ = attrs_;
                } else {
                    // In field-builder mode the list comes from the field builder.
                    result.attrs_ = attrsBuilder_.build();
                }
                // Marks the builder clean when it has a parent, so the next change notifies the
                // parent again.
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                // A response merges through the typed method below; other messages go through the
                // superclass's reflective merge.
                if (other instanceof HtpAdminCmdResp) {
                    return mergeFrom((HtpAdminCmdResp)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(HtpAdminCmdResp other) {
                // The default instance carries nothing to merge.
                if (other == HtpAdminCmdResp.getDefaultInstance()) return this;
                // Merges header fields rather than replacing the header object.
                if (other.hasCommonHeader()) {
                    mergeCommonHeader(other.getCommonHeader());
                }
                if (attrsBuilder_ == null) {
                    // Appends the other response's attributes after ours, e.g. [x] plus [y] gives
                    // [x, y].
                    if (!other.attrs_.isEmpty()) {
                        if (attrs_.isEmpty()) {
                            // An empty list is replaced by the other's immutable list without
                            // copying; the cleared bit forces a copy before any later change.
                            attrs_ = other.attrs_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            ensureAttrsIsMutable();
                            attrs_.addAll(other.attrs_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.attrs_.isEmpty()) {
                        // An empty field builder is dropped and the other list shared; a new field
                        // builder is made only when alwaysUseFieldBuilders is set.
                        if (attrsBuilder_.isEmpty()) {
                            attrsBuilder_.dispose();
                            attrsBuilder_ = null;
                            attrs_ = other.attrs_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            attrsBuilder_ =
                                    HtpAdminCmdResp.alwaysUseFieldBuilders ?
                                            getAttrsFieldBuilder() : null;
                        } else {
                            attrsBuilder_.addAllMessages(other.attrs_);
                        }
                    }
                }
                // Unknown fields from both sides are combined.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // Refuses a null registry before reading.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        // Tag 10 is field 1 and tag 18 is field 2, both length-delimited; tag 0
                        // means no more input.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // A repeated header on the wire merges into the same header
                                // builder.
                                input.readMessage(
                                        getCommonHeaderFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                break;
                            } // case 10
                            case 18: {
                                // Parses one HtpAttr per occurrence and appends it, preserving
                                // wire order.
                                CommonHeader.HtpAttr m =
                                        input.readMessage(
                                                CommonHeader.HtpAttr.parser(),
                                                extensionRegistry);
                                if (attrsBuilder_ == null) {
                                    ensureAttrsIsMutable();
                                    attrs_.add(m);
                                } else {
                                    attrsBuilder_.addMessage(m);
                                }
                                break;
                            } // case 18
                            default: {
                                // Unknown tags are stored; an end-group tag makes
                                // parseUnknownField return false and stops the loop.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Turns a wrapped I/O failure back into its IOException.
                    throw e.unwrapIOException();
                } finally {
                    // The parent is notified even when parsing fails partway.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Bit 0x1 marks attrs_ as a private mutable copy owned by this builder.
             */
            private int bitField0_;

            /**
             * Holds the header only while no header field builder exists.
             */
            private CommonHeader.Common commonHeader_;
            /**
             * Once created, it is the only holder of the header.
             */
            private SingleFieldBuilderV3<
                    CommonHeader.Common, CommonHeader.Common.Builder, CommonHeader.CommonOrBuilder> commonHeaderBuilder_;
            /**
             * <code>.Common common_header = 1;</code>
             */
            public boolean hasCommonHeader() {
                // Creating the header field builder alone makes this true.
                return commonHeaderBuilder_ != null || commonHeader_ != null;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public CommonHeader.Common getCommonHeader() {
                if (commonHeaderBuilder_ == null) {
                    return commonHeader_ == null ? CommonHeader.Common.getDefaultInstance() : commonHeader_;
                } else {
                    return commonHeaderBuilder_.getMessage();
                }
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder setCommonHeader(CommonHeader.Common value) {
                if (commonHeaderBuilder_ == null) {
                    // Null is refused on the plain path; clearCommonHeader removes the header
                    // instead.
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    commonHeader_ = value;
                    onChanged();
                } else {
                    commonHeaderBuilder_.setMessage(value);
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder setCommonHeader(
                    CommonHeader.Common.Builder builderForValue) {
                if (commonHeaderBuilder_ == null) {
                    // Takes a built snapshot, so further edits to the passed builder are not seen.
                    commonHeader_ = builderForValue.build();
                    onChanged();
                } else {
                    commonHeaderBuilder_.setMessage(builderForValue.build());
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder mergeCommonHeader(CommonHeader.Common value) {
                if (commonHeaderBuilder_ == null) {
                    // Merges into an existing header through a new Common builder, or adopts the
                    // value when no header is set.
                    if (commonHeader_ != null) {
                        commonHeader_ =
                                CommonHeader.Common.newBuilder(commonHeader_).mergeFrom(value).buildPartial();
                    } else {
                        commonHeader_ = value;
                    }
                    onChanged();
                } else {
                    commonHeaderBuilder_.mergeFrom(value);
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public Builder clearCommonHeader() {
                // Leaves no header behind on either path; a field builder is dropped, not emptied.
                if (commonHeaderBuilder_ == null) {
                    commonHeader_ = null;
                    onChanged();
                } else {
                    commonHeader_ = null;
                    commonHeaderBuilder_ = null;
                }

                return this;
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public CommonHeader.Common.Builder getCommonHeaderBuilder() {

                // Marks a change before returning a builder the caller will edit; hasCommonHeader
                // becomes true.
                onChanged();
                return getCommonHeaderFieldBuilder().getBuilder();
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            public CommonHeader.CommonOrBuilder getCommonHeaderOrBuilder() {
                if (commonHeaderBuilder_ != null) {
                    return commonHeaderBuilder_.getMessageOrBuilder();
                } else {
                    return commonHeader_ == null ?
                            CommonHeader.Common.getDefaultInstance() : commonHeader_;
                }
            }
            /**
             * <code>.Common common_header = 1;</code>
             */
            private SingleFieldBuilderV3<
                    CommonHeader.Common, CommonHeader.Common.Builder, CommonHeader.CommonOrBuilder>
            getCommonHeaderFieldBuilder() {
                if (commonHeaderBuilder_ == null) {
                    // Lazily wraps the current or default header, linked to this builder for
                    // change notices.
                    commonHeaderBuilder_ = new SingleFieldBuilderV3<
                            CommonHeader.Common, CommonHeader.Common.Builder, CommonHeader.CommonOrBuilder>(
                            getCommonHeader(),
                            getParentForChildren(),
                            isClean());
                    // The plain value is nulled, since the field builder now holds it.
                    commonHeader_ = null;
                }
                return commonHeaderBuilder_;
            }

            /**
             * Starts on the shared empty list and is copied on first change.
             */
            private List<CommonHeader.HtpAttr> attrs_ = Collections.emptyList();
            private void ensureAttrsIsMutable() {
                // Makes a private ArrayList only if one is not already owned, then sets the bit.
                if (!((bitField0_ & 0x00000001) != 0)) {
                    attrs_ = new ArrayList<CommonHeader.HtpAttr>(attrs_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * When set, all list work goes through it and attrs_ stays null.
             */
            private RepeatedFieldBuilderV3<
                    CommonHeader.HtpAttr, CommonHeader.HtpAttr.Builder, CommonHeader.HtpAttrOrBuilder> attrsBuilder_;

            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public List<CommonHeader.HtpAttr> getAttrsList() {
                if (attrsBuilder_ == null) {
                    // Returns a read-only view that tracks in-place edits to the builder's list.
                    return Collections.unmodifiableList(attrs_);
                } else {
                    return attrsBuilder_.getMessageList();
                }
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public int getAttrsCount() {
                if (attrsBuilder_ == null) {
                    return attrs_.size();
                } else {
                    return attrsBuilder_.getCount();
                }
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr getAttrs(int index) {
                if (attrsBuilder_ == null) {
                    return attrs_.get(index);
                } else {
                    return attrsBuilder_.getMessage(index);
                }
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder setAttrs(
                    int index, CommonHeader.HtpAttr value) {
                if (attrsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAttrsIsMutable();
                    // Replaces the element at index after the list is made private; an
                    // out-of-range index throws.
                    attrs_.set(index, value);
                    onChanged();
                } else {
                    attrsBuilder_.setMessage(index, value);
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder setAttrs(
                    int index, CommonHeader.HtpAttr.Builder builderForValue) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    attrs_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    attrsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(CommonHeader.HtpAttr value) {
                if (attrsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAttrsIsMutable();
                    // Appends to the private copy.
                    attrs_.add(value);
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(value);
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(
                    int index, CommonHeader.HtpAttr value) {
                if (attrsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureAttrsIsMutable();
                    // Inserts at index and shifts later elements right.
                    attrs_.add(index, value);
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(index, value);
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(
                    CommonHeader.HtpAttr.Builder builderForValue) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    attrs_.add(builderForValue.build());
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAttrs(
                    int index, CommonHeader.HtpAttr.Builder builderForValue) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    attrs_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    attrsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder addAllAttrs(
                    Iterable<? extends CommonHeader.HtpAttr> values) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    // Adds the elements of values in iteration order to the private list.
                    AbstractMessageLite.Builder.addAll(
                            values, attrs_);
                    onChanged();
                } else {
                    attrsBuilder_.addAllMessages(values);
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder clearAttrs() {
                if (attrsBuilder_ == null) {
                    // Points at the shared empty list again and disowns it, leaving any list a
                    // built response holds untouched.
                    attrs_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    attrsBuilder_.clear();
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public Builder removeAttrs(int index) {
                if (attrsBuilder_ == null) {
                    ensureAttrsIsMutable();
                    // Removes at index and shifts later elements left.
                    attrs_.remove(index);
                    onChanged();
                } else {
                    attrsBuilder_.remove(index);
                }
                return this;
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr.Builder getAttrsBuilder(
                    int index) {
                // Moves the list into field-builder mode and returns an editable builder for one
                // element.
                return getAttrsFieldBuilder().getBuilder(index);
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttrOrBuilder getAttrsOrBuilder(
                    int index) {
                if (attrsBuilder_ == null) {
                    return attrs_.get(index);  } else {
                    return attrsBuilder_.getMessageOrBuilder(index);
                }
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public List<? extends CommonHeader.HtpAttrOrBuilder>
            getAttrsOrBuilderList() {
                if (attrsBuilder_ != null) {
                    return attrsBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(attrs_);
                }
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr.Builder addAttrsBuilder() {
                // Appends a default HtpAttr and returns its builder for filling in place.
                return getAttrsFieldBuilder().addBuilder(
                        CommonHeader.HtpAttr.getDefaultInstance());
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public CommonHeader.HtpAttr.Builder addAttrsBuilder(
                    int index) {
                return getAttrsFieldBuilder().addBuilder(
                        index, CommonHeader.HtpAttr.getDefaultInstance());
            }
            /**
             * <pre>
             * 命令响应信息
             * </pre>
             *
             * <code>repeated .HtpAttr attrs = 2;</code>
             */
            public List<CommonHeader.HtpAttr.Builder>
            getAttrsBuilderList() {
                return getAttrsFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    CommonHeader.HtpAttr, CommonHeader.HtpAttr.Builder, CommonHeader.HtpAttrOrBuilder>
            getAttrsFieldBuilder() {
                if (attrsBuilder_ == null) {
                    // The ownership flag tells the field builder whether it must copy attrs_
                    // before changing it.
                    attrsBuilder_ = new RepeatedFieldBuilderV3<
                            CommonHeader.HtpAttr, CommonHeader.HtpAttr.Builder, CommonHeader.HtpAttrOrBuilder>(
                            attrs_,
                            ((bitField0_ & 0x00000001) != 0),
                            getParentForChildren(),
                            isClean());
                    // The list now lives in the field builder, so the plain reference is cleared.
                    attrs_ = null;
                }
                return attrsBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared empty response, compared by identity in newBuilder, toBuilder and the typed
         * mergeFrom.
         */
        private static final HtpAdminCmdResp DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new HtpAdminCmdResp();
        }

        public static HtpAdminCmdResp getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static final Parser<HtpAdminCmdResp>
                PARSER = new AbstractParser<HtpAdminCmdResp>() {
            @Override
            public HtpAdminCmdResp parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Merges into a new builder and returns buildPartial, without a required-field
                // check.
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // The exception carries the part of the response read before the error.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // A missing-required-field failure becomes a parse exception carrying the
                    // partial response.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Other I/O failures are wrapped the same way, with the partial response
                    // attached.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static Parser<HtpAdminCmdResp> parser() {
            // Same parser that getParserForType returns.
            return PARSER;
        }

        @Override
        public Parser<HtpAdminCmdResp> getParserForType() {
            return PARSER;
        }

        @Override
        public HtpAdminCmdResp getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * These four descriptor fields are assigned once, in the static block below, and read by both
     * message classes and their builders.
     */
    private static final Descriptors.Descriptor
            internal_static_HtpAdminCmdReq_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_HtpAdminCmdReq_fieldAccessorTable;
    private static final Descriptors.Descriptor
            internal_static_HtpAdminCmdResp_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_HtpAdminCmdResp_fieldAccessorTable;

    /**
     * Descriptor for the whole file, set by the static block; the enum and message getDescriptor
     * methods read from it.
     */
    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }
    /**
     * Not final because the static block assigns it; it is set before any other static field here
     * reads it.
     */
    private static  Descriptors.FileDescriptor
            descriptor;
    static {
        // Serialized descriptor for this file, held as string chunks whose characters carry bytes.
        // The lookups below take the request as message 0, the response as message 1 and the admin
        // code enum as enum 0, so the data must list them in that order.
        String[] descriptorData = {
                "\n\016HtpAdmin.proto\032\014Common.proto\"I\n\016HtpAd" +
                        "minCmdReq\022\036\n\rcommon_header\030\001 \001(\0132\007.Comm" +
                        "on\022\027\n\005attrs\030\002 \003(\0132\010.HtpAttr\"J\n\017HtpAdminC" +
                        "mdResp\022\036\n\rcommon_header\030\001 \001(\0132\007.Common\022\027" +
                        "\n\005attrs\030\002 \003(\0132\010.HtpAttr*\344\002\n\014HtpAdminCode" +
                        "\022\026\n\022UNKNOWN_ADMIN_CODE\020\000\022\022\n\rDOMAIN_CONFI" +
                        "G\020\312>\022\021\n\014TOPIC_CONFIG\020\313>\022\020\n\013ACL_ACCOUNT\020\314" +
                        ">\022\022\n\rBROKER_CONFIG\020\315>\022\023\n\016CONSUMER_GROUP\020" +
                        "\316>\022\034\n\027CONSUMER_GROUP_PROGRESS\020\317>\022\023\n\016LICE" +
                        "NSE_CONFIG\020\320>\022\022\n\rMESSAGE_COUNT\020\321>\022\022\n\rACL" +
                        "_WHITEADDR\020\322>\022\026\n\021CLUSTER_NAME_CODE\020\323>\022\030\n" +
                        "\023BROKER_CONFIG_QUERY\020\324>\022\025\n\020BROKER_RESOUR" +
                        "CES\020\325>\022\035\n\030SCHEDULED_MSG_STATISTICS\020\326>\022\027\n" +
                        "\022SCHEDULED_MSG_DATA\020\327>B\037\n\035com.pelbevia.htp" +
                        ".client.protob\006proto3"
        };
        // Parses that data and links it against the CommonHeader descriptor, so the Common and
        // HtpAttr field types resolve.
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        CommonHeader.getDescriptor(),
                });
        // The request is message type 0 in the file descriptor.
        internal_static_HtpAdminCmdReq_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names "CommonHeader" and "Attrs" tie each field to the accessor methods of the same
        // names; the order follows field numbers 1 and 2.
        internal_static_HtpAdminCmdReq_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_HtpAdminCmdReq_descriptor,
                new String[] { "CommonHeader", "Attrs", });
        // The response is message type 1 in the file descriptor.
        internal_static_HtpAdminCmdResp_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Same field names as the request, since both messages have the same two fields.
        internal_static_HtpAdminCmdResp_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_HtpAdminCmdResp_descriptor,
                new String[] { "CommonHeader", "Attrs", });
        // Calls CommonHeader.getDescriptor once more after the setup, so that class's static
        // initialization is sure to have run.
        CommonHeader.getDescriptor();
    }
}
