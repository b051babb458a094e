/*
 * Lists the sources NAMESVR, BROKER and CLIENT that tag each response code.
 */
package com.pelbevia.client.remoting.enums;

public enum ResponseCodeType {
	NAMESVR, BROKER, CLIENT
}
