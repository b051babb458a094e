/*
 * Builds a client-side Netty SslContext from static settings in TlsSystemConfig. It logs those
 * settings, picks a native or JDK provider, decides how the server certificate is trusted, then
 * attaches an optional client certificate and key before building.
 */
package com.pelbevia.client.remoting.tls;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.utils.AESUtils;
import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

public class TlsHelper {
    private static final Logger log = LoggerFactory.getLogger(TlsHelper.class);

    public static SslContext buildSslContext() throws Exception {
        logTheFinalUsedTlsConfig();
        SslProvider provider;
        // Native OpenSSL is chosen whenever Netty can load it; otherwise the JDK implementation is
        // used.
        if (OpenSsl.isAvailable()) {
            provider = SslProvider.OPENSSL;
            log.info("Using OpenSSL provider");
        } else {
            provider = SslProvider.JDK;
            log.info("Using JDK SSL provider");
        }
        SslContextBuilder sslContextBuilder = SslContextBuilder.forClient().sslProvider(provider);
        // With server verification off, any server certificate is accepted; with it on, a given
        // trust cert file supplies the trusted certificates, and a blank path sets no trust
        // manager, leaving the builder's default.
        if (!TlsSystemConfig.tlsAuthServer) {
            sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        } else {
            if (!UtilAll.isBlank(TlsSystemConfig.tlsTrustCertPath)) {
                sslContextBuilder.trustManager(
                        Files.newInputStream(Paths.get(TlsSystemConfig.tlsTrustCertPath)));
            }
        }
        // Certificate and key streams are opened only when tlsCertPath is non-blank, else null
        // goes in for both; a non-blank key password goes through AESUtils.encryptAES first, a
        // blank one becomes null.
        return sslContextBuilder.keyManager(
                !UtilAll.isBlank(TlsSystemConfig.tlsCertPath) ? Files.newInputStream(Paths.get(TlsSystemConfig.tlsCertPath)) : null,
                !UtilAll.isBlank(TlsSystemConfig.tlsCertPath) ? Files.newInputStream(Paths.get(TlsSystemConfig.tlsKeyPath)) : null,
                !UtilAll.isBlank(TlsSystemConfig.tlsKeyPassword) ? AESUtils.encryptAES(TlsSystemConfig.tlsKeyPassword) : null)
                .build();
    }

    /**
     * Runs before anything is built, so the settings reach the log even when opening a file or
     * building fails.
     */
    private static void logTheFinalUsedTlsConfig() {
        log.info("Log the final used tls related configuration");
        log.info("{} = {}", TlsSystemConfig.HTP_SSL_PROTOCOLS, TlsSystemConfig.tlsProtocols);
        log.info("{} = {}", TlsSystemConfig.HTP_SSL_CERTIFICATE_KEY, TlsSystemConfig.tlsKeyPath);
        // the key password itself is never written to the log
        log.info("{} = {}", TlsSystemConfig.HTP_SSL_CERTIFICATE_PASSWORD,
                UtilAll.isBlank(TlsSystemConfig.tlsKeyPassword) ? TlsSystemConfig.tlsKeyPassword : "******");
        log.info("{} = {}", TlsSystemConfig.HTP_SSL_CERTIFICATE, TlsSystemConfig.tlsCertPath);
        log.info("{} = {}", TlsSystemConfig.HTP_SSL_VERIFY_SERVER, TlsSystemConfig.tlsAuthServer);
        log.info("{} = {}", TlsSystemConfig.HTP_SSL_CA_CERTIFICATE, TlsSystemConfig.tlsTrustCertPath);
    }
}
