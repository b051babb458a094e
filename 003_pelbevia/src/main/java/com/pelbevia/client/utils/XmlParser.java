package com.pelbevia.client.utils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.Properties;

/**
 * Reads the broker's error table, $HTPHOMEDIR/bin/brokerError.xml (HTPHOMEDIR as a system
 * property, else from the environment), shaped as
 * {@code <errors><error no="1"><zh_CN>..</zh_CN><en_US>..</en_US></error>..</errors>}.
 */
public class XmlParser {
    private static final Logger log = LoggerFactory.getLogger(XmlParser.class);
    private static final String ERROR_XML = "/bin/brokerError.xml";

    /**
     * The texts of the error with this number, keyed by their element names (zh_CN, en_US). Empty
     * when the number is not listed or the file cannot be read.
     */
    public static Properties parserErrorXml(String errorNo) {
        // With HTPHOMEDIR set nowhere the path starts with "null", the read fails and the result
        // is empty.
        File file = new File(System.getProperty("HTPHOMEDIR", System.getenv("HTPHOMEDIR")) + ERROR_XML);
        Properties properties = new Properties();
        try {
            SAXReader reader = new SAXReader();
            // Any document with a DOCTYPE is rejected, so no DTD or external entity is loaded;
            // such a file gives an empty result.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(file);
            for (Element error : document.getRootElement().elements()) {
                // The first error with this number wins; a null errorNo throws here and is logged,
                // giving an empty result.
                if (errorNo.equals(error.attributeValue("no"))) {
                    for (Element text : error.elements()) {
                        // Every child element becomes a key, not only zh_CN and en_US.
                        properties.setProperty(text.getName(), text.getText());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            log.error("read error file [{}] fail", file, e);
        }
        return properties;
    }
}
