/*
 * Collects the integer response codes as interface constants, which are implicitly public static
 * final. They are grouped by operation: registration, message and file acknowledgements, requestor
 * and replier calls, offsets, consumer-group queries, and an admin reply.
 */
package com.pelbevia.client.remoting.enums;

/**
 * TLQ响应的统一命名
 */
public interface CB_RESPONSE {
    int CB_RSP_REGISTER_CLIENT = 1501;
    int CB_RSP_UNREGISTER_CLIENT = 1502;
    int CB_RSP_REGISTER_PRODUCER = 1503;
    int CB_RSP_UNREGISTER_PRODUCER = 1504;
    int CB_RSP_REGISTER_CONSUMER = 1505;
    int CB_RSP_UNREGISTER_CONSUMER = 1506;
    int CB_RSP_SEND_MESSAGE_ACK = 1507;

    /**
     * The numbering skips 1508 and 1509 here, and 1520 to 1522 before the offset codes. Every
     * listed value is distinct.
     */
    int CB_RSP_BATCH_PUSH_MSG_ACK = 1510;
    int CB_RSP_SEND_FILE = 1511;
    int CB_RSP_CONSUME_FILE = 1512;
    int CB_RSP_DOWNLOAD_FILE = 1513;
    int CB_RSP_FILE_MESSAGE_ACK = 1514;

    int CB_RSP_REGISTER_REQUESTOR = 1515;
    int CB_RSP_UNREGISTER_REQUESTOR = 1516;
    int CB_RSP_REGISTER_REPLIER = 1517;
    int CB_RSP_UNREGISTER_REPLIER = 1518;
    int CB_RSP_REQUESTOR_REQ = 1519;

    int CB_RSP_TIMESTAMP_OFFSET = 1523;
    int CB_RSP_COMMIT_OFFSET = 1524;
    int CB_RSP_QUERY_OFFSET = 1525;


    //查询消费者组信息
    int CB_RSP_CONSUMER_GROUP_QUERY = 1621;
    //查询消费组消费情况
    int CB_RSP_CONSUMER_PROGRESS_QUERY = 1622;

    int HTP_ADMIN_CMD_RESP = 2101;
}
