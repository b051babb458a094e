/*
 * Picks the log directory from the HTPCLILOGDIR environment variable, or the working directory's
 * "logs" folder when that is empty, and stores the choice as the loggingDir system property when
 * the class loads.
 */
package com.pelbevia.client.log;

import com.pelbevia.client.utils.Validators;
import ch.qos.logback.core.PropertyDefinerBase;

public class DefineDir extends PropertyDefinerBase {
    private static String defineLoggingDir = System.getProperty("user.dir") + "/logs";
    private static String loggingDir = System.getenv("HTPCLILOGDIR");

    public DefineDir() {
    }

    /**
     * Returns only the environment value, which may be null or empty even though the system
     * property holds the fallback.
     */
    public String getPropertyValue() {
        return loggingDir;
    }

    static {
        if (Validators.isEmpty(loggingDir)) {
            System.setProperty("loggingDir", defineLoggingDir);
        } else {
            System.setProperty("loggingDir", loggingDir);
        }

    }
}
