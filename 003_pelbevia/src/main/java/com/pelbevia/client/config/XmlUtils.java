/*
 * Loads client settings from an XML file into a ClientConfigContent, either from the classpath or
 * from a file path. The file-path reader also starts polling that file for changes. Both readers
 * return null instead of throwing: on an empty name or path, a missing classpath resource, or any
 * failure that load rethrows as SAXException. load parses with DOCTYPE declarations refused and
 * walks the root's grandchildren, and setConfigContent writes each one by element name onto the
 * content object through ReflectionUtils.
 */
package com.pelbevia.client.config;

import com.pelbevia.client.utils.ReflectionUtils;
import com.pelbevia.client.utils.Validators;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class XmlUtils {

    private static Logger log = LoggerFactory.getLogger(XmlUtils.class);
    /**
     * Default file name, looked up at the classpath root by readConfigXML() and under XML_HOME by
     * readConfigXMLToDir().
     */
    public static final String XML_NAME = "tlqcli.conf.xml";

    private static final String XML_ROOT = "/";
    /**
     * Read once at class load; if the property is unset this is null, and string concatenation
     * then yields a path beginning with "null/".
     */
    private static final String XML_HOME = System.getProperty("TLQCLI9HOMEDIR");

    /**
     * 读取默认的xml参数设置
     *
     * @return
     */
    public static ClientConfigContent readConfigXML() {
        return readConfigXML(XML_NAME);
    }

    /**
     * 读取自定义的xml参数配置(类路径读取)
     *
     * @param filename
     * @return
     */
    public static ClientConfigContent readConfigXML(String filename) {
        if (Validators.isEmpty(filename)) {
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        try {
            // The leading "/" makes the lookup start at the classpath root rather than at this
            // class's package, so "a.xml" resolves to "/a.xml".
            InputStream inputStream = XmlUtils.class.getResourceAsStream(XML_ROOT + filename);

            if (inputStream == null) {
                log.info("The client configuration file [{}] is empty", filename);
                return null;
            }
            // load rethrows its parse errors, so a malformed file leads to a null result below.
            load(configContent, inputStream);

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Exception occurred while reading client configuration file [{}]: [{}]", filename, e.getMessage());
            configContent = null;
        }
        return configContent;
    }

    /**
     * 读取程序指定目录中的的xml参数配置(文件夹)(1)
     *
     * @param clientConfig
     * @return
     */
    public static ClientConfigContent readConfigXMLToDir(ClientConfig clientConfig) {

        if (Validators.isEmpty(clientConfig.getConfigPath())) {
            log.info("The client configuration file [{}] is empty", XmlUtils.XML_HOME);
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        try {
            File file = Loader.load(clientConfig.getConfigPath());
            InputStream inputStream = new FileInputStream(file);
            load(configContent, inputStream);

            // 开始监听xml文件
            FileMonitor monitor = new FileMonitor();
            // Polls the directory holding the config file every 5000 ms, and is reached only after
            // a successful parse, so a malformed file is never watched; if start throws, the catch
            // discards the parsed content and returns null.
            monitor.registerFileChangeListener(5000,clientConfig);
            monitor.start();

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Exception occurred while reading client configuration file [{}]: [{}]", clientConfig.getConfigPath(), e.getMessage());
            configContent = null;
        }
        return configContent;
    }

    /**
     * 读取程序指定目录中的的xml参数配置(文件夹)(2)
     *
     * @return
     */
    public static ClientConfigContent readConfigXMLToDir() {
        ClientConfig clientConfig = new ClientConfig();
        // With the property set to /opt/cfg, the path becomes /opt/cfg/tlqcli.conf.xml.
        clientConfig.setConfigPath(XML_HOME + XML_ROOT + XML_NAME);
        return readConfigXMLToDir(clientConfig);
    }

    /**
     * 将xml的参数值设置给 ClientConfigContent 实体类
     *
     * @param configContent
     * @param inputStream
     * @throws SAXException
     */
    public static void load(ClientConfigContent configContent, InputStream inputStream) throws SAXException {
        SAXReader reader = new SAXReader();
        // Must run before read so the parser already rejects DOCTYPE declarations and external
        // entities when it meets the input.
        prevent_XXE_Attack(reader);
        try {
            Document document = reader.read(inputStream);
            Element clientConfig = document.getRootElement();

            // 获取TLQClientConfig
            Iterator it = clientConfig.elementIterator();
            // Walks exactly two levels: for <root><group><key>v</key></group></root> only key is
            // applied, while a text-only element directly under root has no children and is
            // skipped.
            while (it.hasNext()) {
                // 获取ClientConfigContent
                Element clientConfigContent = (Element) it.next();
                Iterator configContentIterator = clientConfigContent.elementIterator();
                while (configContentIterator.hasNext()) {
                    // 获取属性值
                    Element child = (Element) configContentIterator.next();
                    setConfigContent(child, configContent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            configContent = null;
            log.error("Exception occurred while reading client configuration file [{}]: [{}]", XML_HOME + XML_ROOT + XML_NAME, e.getMessage());
            // Wrapping every failure, not only parse errors, in SAXException lets both readers
            // treat it alike and return null.
            throw new SAXException(e);
        }
    }

    /**
     * 解决XXE问题
     *
     * @param saxReader
     * @throws SAXException
     */
    private static void prevent_XXE_Attack(SAXReader saxReader) throws SAXException {
        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * 取消xml的每一个参数值里面的空格
     *
     * @param element
     * @param configContent
     */
    private static void setConfigContent(Element element, ClientConfigContent configContent) {
        // The pattern removes every whitespace character, inside values too, so " 10 00 " becomes
        // "1000"; getStringValue also joins the text of any nested elements.
        ReflectionUtils.setFieldValueToFieldType(configContent, element.getName(), element.getStringValue().replaceAll("\\s*", ""));
    }

    /**
     * Reads from the XML_HOME location and prints the result, which also starts the file monitor.
     */
    public static void main(String[] args) {
        ClientConfigContent configContent = XmlUtils.readConfigXMLToDir();

        System.out.println(configContent);

    }
}
