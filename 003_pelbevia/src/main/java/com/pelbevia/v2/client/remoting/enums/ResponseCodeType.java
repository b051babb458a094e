package com.pelbevia.v2.client.remoting.enums;

/**
 * Tags which side a ResponseCode comes from. CLIENT is not used by any constant in ResponseCode.
 */
public enum ResponseCodeType {
	NAMESVR, BROKER, CLIENT
}
