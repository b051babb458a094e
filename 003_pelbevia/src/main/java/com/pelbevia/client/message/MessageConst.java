/*
 * Property key names. The first three match the keys Message writes into its properties map.
 */
package com.pelbevia.client.message;

public class MessageConst {
    public static final String MESSAGE_EXPIRY = "EXPIRY";
    public static final String MESSAGE_PERSISTENCE = "PERSISTENCE";
    public static final String MESSAGE_PRIORITY = "PRIORITY";
    public static final String MESSAGE_DELAYTIME = "DELAYTIME";
    public static final String MESSAGE_ID = "MESSAGE_ID";
}
