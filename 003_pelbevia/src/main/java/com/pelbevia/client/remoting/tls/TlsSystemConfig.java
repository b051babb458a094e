/*
 * Holds process-wide TLS client settings in mutable static fields, each resolved once at class
 * load from a JVM system property or, failing that, an environment variable of the same name.
 * extractTlsConfigFromFile can later overwrite most fields from a Properties object, keeping the
 * current value for any key it lacks. getProperty resolves the protocol list and writes the chosen
 * value back as a system property. Code that reads the fields before the file override runs sees
 * only the property and environment values.
 */
package com.pelbevia.client.remoting.tls;

import com.pelbevia.client.common.UtilAll;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Optional;
import java.util.Properties;

/**
 * Tls system config includes all tls-related config
 */
public class TlsSystemConfig {
    private static final Logger log = LoggerFactory.getLogger(TlsSystemConfig.class);
    public static final String HTP_SSL_ENABLE = "HTP_SSL_ENABLE";
    public static final String HTP_SSL_PROTOCOLS = "HTP_SSL_PROTOCOLS";
    public static final String HTP_SSL_CERTIFICATE_KEY = "HTP_SSL_CERTIFICATE_KEY";
    public static final String HTP_SSL_CERTIFICATE_PASSWORD = "HTP_SSL_CERTIFICATE_PASSWORD";
    public static final String HTP_SSL_CERTIFICATE = "HTP_SSL_CERTIFICATE";
    public static final String HTP_SSL_VERIFY_SERVER = "HTP_SSL_VERIFY_SERVER";
    public static final String HTP_SSL_CA_CERTIFICATE = "HTP_SSL_CA_CERTIFICATE";
    public static final String HTP_SSL_SIGNATURE_CERTIFICATE =
            "HTP_SSL_SIGNATURE_CERTIFICATE";
    public static final String HTP_SSL_SIGNATURE_CERTIFICATE_KEY =
            "HTP_SSL_SIGNATURE_CERTIFICATE_KEY";
    public static final String HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD =
            "HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD";

    /**
     * Stays null when neither the system property nor the environment variable is set, since the
     * environment lookup is passed as the fallback.
     */
    public static String tlsKeyPath = System.getProperty(HTP_SSL_CERTIFICATE_KEY,
            System.getenv(HTP_SSL_CERTIFICATE_KEY));

    /**
     * The system property read here is jdk.tls.client.protocols, not HTP_SSL_PROTOCOLS; the
     * HTP_SSL_PROTOCOLS environment variable is only the fallback.
     */
    public static String tlsProtocols = getProperty("jdk.tls.client.protocols",
            System.getenv(HTP_SSL_PROTOCOLS));

    public static String tlsKeyPassword =
            System.getProperty(HTP_SSL_CERTIFICATE_PASSWORD, System.getenv(HTP_SSL_CERTIFICATE_PASSWORD));

    public static String tlsCertPath =
            System.getProperty(HTP_SSL_CERTIFICATE, System.getenv(HTP_SSL_CERTIFICATE));

    /**
     * Defaults to "true" when both sources are absent; any other text, such as "yes", parses to
     * false.
     */
    public static boolean tlsAuthServer = Boolean.parseBoolean(System.getProperty(HTP_SSL_VERIFY_SERVER,
            Optional.ofNullable(System.getenv(HTP_SSL_VERIFY_SERVER)).orElse("true")));

    public static String tlsTrustCertPath =
            System.getProperty(HTP_SSL_CA_CERTIFICATE, System.getenv(HTP_SSL_CA_CERTIFICATE));

    public static String gmSigCertPath = System.getProperty(HTP_SSL_SIGNATURE_CERTIFICATE,
            System.getenv(HTP_SSL_SIGNATURE_CERTIFICATE));

    public static String gmSignKeyPath = System.getProperty(HTP_SSL_SIGNATURE_CERTIFICATE_KEY,
            System.getenv(HTP_SSL_SIGNATURE_CERTIFICATE_KEY));

    public static String gmSignKeyPassword = System.getProperty(HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD,
            System.getenv(HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD));

    /**
     * Defaults to "false", so TLS stays off unless a property or environment value of "true" (any
     * case) is supplied.
     */
    public static boolean tlsEnable =
            Boolean.parseBoolean(System.getProperty(HTP_SSL_ENABLE,
                    Optional.ofNullable(System.getenv(HTP_SSL_ENABLE)).orElse("false")));

    /**
     * Example: with the property unset and def null, it returns "TLSv1.2,TLSv1.3" and also stores
     * that as the system property, so later reads of the key find it.
     */
    public static String getProperty(String key, String def) {
        String property = System.getProperty(key);
        if (UtilAll.isNotBlank(property)) {
            return property;
        }
        String defaultValue = UtilAll.isNotBlank(def) ? def : "TLSv1.2,TLSv1.3";

        System.setProperty(key, defaultValue);
        return defaultValue;
    }

    public static void extractTlsConfigFromFile(Properties tLsProperties) {
        // A null or empty Properties leaves every field unchanged.
        if (MapUtils.isEmpty(tLsProperties)) {
            log.info("Tls properties doesn't exist, skip it");
            return;
        }
        // Each key falls back to the field's current value, so absent keys keep what the property
        // and environment lookup produced. tlsEnable and tlsProtocols are never changed here.
        TlsSystemConfig.tlsKeyPath = tLsProperties.getProperty(HTP_SSL_CERTIFICATE_KEY,
                TlsSystemConfig.tlsKeyPath);
        TlsSystemConfig.tlsKeyPassword =
                tLsProperties.getProperty(HTP_SSL_CERTIFICATE_PASSWORD,
                        TlsSystemConfig.tlsKeyPassword);
        TlsSystemConfig.tlsCertPath = tLsProperties.getProperty(HTP_SSL_CERTIFICATE,
                TlsSystemConfig.tlsCertPath);
        // The current boolean is turned into a string only so that a missing key parses back to
        // the same value.
        TlsSystemConfig.tlsAuthServer = Boolean.parseBoolean(tLsProperties.getProperty(HTP_SSL_VERIFY_SERVER,
                String.valueOf(TlsSystemConfig.tlsAuthServer)));
        TlsSystemConfig.tlsTrustCertPath = tLsProperties.getProperty(HTP_SSL_CA_CERTIFICATE,
                TlsSystemConfig.tlsTrustCertPath);
        TlsSystemConfig.gmSigCertPath = tLsProperties.getProperty(HTP_SSL_SIGNATURE_CERTIFICATE,
                TlsSystemConfig.gmSigCertPath);
        TlsSystemConfig.gmSignKeyPath = tLsProperties.getProperty(HTP_SSL_SIGNATURE_CERTIFICATE_KEY,
                TlsSystemConfig.gmSignKeyPath);
        TlsSystemConfig.gmSignKeyPassword = tLsProperties.getProperty(HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD,
                TlsSystemConfig.gmSignKeyPassword);
    }
}
