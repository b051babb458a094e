/*
 * Loads client settings from an XML file into a ClientConfigContent, reading either a classpath
 * resource or a file path. Each entry point creates an empty content object, opens a stream and
 * passes it to load. load parses the document and sets one property for each grandchild of the
 * root element through reflection. Any failure along the way is logged and turned into a null
 * return, so callers must check for null instead of catching exceptions. The path-based reader
 * also starts a FileMonitor on the same ClientConfig, but only after loading succeeds.
 */
package com.pelbevia.client.config;

import com.pelbevia.client.utils.ReflectionUtils;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.dom4j.Document;
import com.pelbevia.dom4j.Element;
import com.pelbevia.dom4j.io.SAXReader;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class XmlUtils {
    private static Logger log = LoggerFactory.getLogger(XmlUtils.class);

    public static final String XML_NAME = "tlqcli.conf.xml";
    private static final String XML_ROOT = "/";
    /**
     * Read once when the class loads; if the property is unset this is null, and the default path
     * built from it becomes "null/tlqcli.conf.xml".
     */
    private static final String XML_HOME = System.getProperty("TLQCLI9HOMEDIR");

    /**
     * 读取默认配置文件
     */
    public static ClientConfigContent readConfigXML() {
        return readConfigXML(XML_NAME);
    }

    /**
     * 读取指定配置文件
     *
     * @param filename 类路径下的配置文件名
     */
    public static ClientConfigContent readConfigXML(String filename) {

        if (Validators.isEmpty(filename)) {
            return null;
        }

        ClientConfigContent configContent = new ClientConfigContent();
        try {
            // The leading "/" makes the name resolve from the classpath root rather than from this
            // class's package, so "tlqcli.conf.xml" is looked up at the top of the classpath.
            InputStream inputStream = XmlUtils.class.getResourceAsStream(XML_ROOT + filename);
            // A missing resource is not treated as an error: it is logged at info level and null
            // is returned.
            if (inputStream == null) {
                log.info("读取客户端配置文件[{}]为空", filename);
                return null;
            }

            // load logs parse errors and rethrows them as SAXException, so they reach the catch
            // below.
            load(configContent, inputStream);

        } catch (Exception e) {

            e.printStackTrace();
            log.error("读取客户端配置文件【{}】异常 【{}】", filename, e.getMessage());
            // Partly filled content is dropped, so a failure never hands back a half-populated
            // object.
            configContent = null;
        }

        return configContent;
    }

    /**
     * 读取指定配置文件路径
     */
    public static ClientConfigContent readConfigXMLToDir(ClientConfig clientConfig) {

        // clientConfig itself must be non-null; a null argument throws here, before the try block,
        // instead of producing a null return.
        if (Validators.isEmpty(clientConfig.getConfigPath())) {
            log.info("读取客户端配置文件路径[{}]为空", XML_HOME);
            return null;
        }

        ClientConfigContent configContent = new ClientConfigContent();

        try {
            // Anything Loader.load or the stream constructor throws lands in the catch below and
            // yields null.
            File file = Loader.load(clientConfig.getConfigPath());

            InputStream inputStream = new FileInputStream(file);

            load(configContent, inputStream);

            //启动文件监听线程
            FileMonitor monitor = new FileMonitor();
            // The monitor is created only after load returns normally, so a file that fails to
            // parse is never watched; the interval argument evaluates to 5000, and the same
            // ClientConfig object is passed in.
            monitor.registerFileChangeListener(5 * 1000L, clientConfig);
            monitor.start();

        } catch (Exception e) {

            e.printStackTrace();
            log.error("读取客户端配置文件【{}】异常 【{}】", clientConfig.getConfigPath(), e.getMessage());
            configContent = null;
        }

        return configContent;
    }

    /**
     * 指定配置文件目录以及默认配置文件名
     */
    public static ClientConfigContent readConfigXMLToDir() {

        ClientConfig clientConfig = new ClientConfig();
        // Joins the property directory, a slash and the default name; for example, a directory
        // "/opt/tlq" gives "/opt/tlq/tlqcli.conf.xml".
        clientConfig.setConfigPath(XML_HOME + XML_ROOT + XML_NAME);

        return readConfigXMLToDir(clientConfig);
    }

    /**
     * Expects a root whose children group the entries; each child of those children becomes one
     * property named after its element. Elements directly under the root are never assigned, and
     * deeper elements are not visited, though getStringValue includes their text. Example:
     * <config><client><port> 9876 </port></client></config> sets "port" to "9876".
     */
    public static void load(ClientConfigContent configContent, InputStream inputStream) throws SAXException {
        SAXReader reader = new SAXReader();
        //重置SAXReader标志,防止xxe攻击
        prevent_XXE_Attack(reader);
        try {
            // The parser features must already be set at this point; with doctype declarations
            // disallowed, a document carrying a DOCTYPE fails here and surfaces as SAXException.
            Document document = reader.read(inputStream);
            Element root = document.getRootElement();

            for (Iterator iterator = root.elementIterator(); iterator.hasNext();) {
                Element clientConfig = (Element) iterator.next();

                for (Iterator configContentIterator = clientConfig.elementIterator(); configContentIterator.hasNext();) {
                    Element element = (Element) configContentIterator.next();

                    //对configContent赋值
                    setConfigContent(element, configContent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("读取客户端配置文件【{}】异常 【{}】", XML_HOME + XML_ROOT + XML_NAME, e.getMessage());
            throw new SAXException(e);
        }
    }

    private static void prevent_XXE_Attack(SAXReader saxReader) throws SAXException {
        // Rejects any DOCTYPE declaration, and the next two lines also turn off external general
        // and parameter entities.
        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * configContent赋值
     *
     * @param element 配置项元素
     * @param configContent 待赋值的配置内容
     */
    private static void setConfigContent(Element element, ClientConfigContent configContent) {
        // The regex removes every whitespace character, including ones inside the value, so "a
        // b\n" becomes "ab"; the element name is used as the field name.
        ReflectionUtils.setFieldValueToFieldType(configContent, element.getName(), element.getStringValue().replaceAll("\\s*", ""));
    }

    /**
     * Reads the default file from the property directory and prints the object, or "null" if
     * reading failed.
     */
    public static void main(String[] args) {

        ClientConfigContent configContent = XmlUtils.readConfigXMLToDir();

        System.out.println(configContent);
    }
}
