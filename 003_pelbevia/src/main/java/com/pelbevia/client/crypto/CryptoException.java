/*
 * Unchecked exception for crypto failures; each constructor also logs the message at error level,
 * so a failure is logged when it is wrapped, even if it is caught later.
 */
package com.pelbevia.client.crypto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoException  extends RuntimeException{
    private static Logger logger = LoggerFactory.getLogger(CryptoException.class);

    public CryptoException(Throwable e) {
        super(e.getMessage(), e);
        logger.error(e.getMessage());
    }

    public CryptoException(String message) {
        super(message);
        logger.error(message);
    }
}
