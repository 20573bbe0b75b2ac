/* Stand-in for the ColdFusion server: base of a server service; persists its settings as an XML file. */
package coldfusion.server;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Settings files hold one element per value: {@code configmap} (attribute {@code name}), {@code struct}, {@code array},
 * {@code string}, {@code int}, {@code long}, {@code double}, {@code boolean}, {@code null}; entries of a map carry
 * their key in attribute {@code key}. Other values are written as strings.
 */
public abstract class ServiceBase {

    public void load() throws ServiceException {
    }

    protected Object deserialize(File file) {
        return deserialize(file, false);
    }

    /** Reads a file written by {@link #serialize}; null when the file does not exist. */
    protected Object deserialize(File file, boolean local) {
        if (!file.isFile()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return fromXml(builder.parse(file).getDocumentElement());
        } catch (Exception e) {
            throw new ServiceRuntimeException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /** Writes the settings to the file; key, action and detail name the change (the stand-in keeps no audit log). */
    protected synchronized void serialize(ConfigMap settings, File file, boolean local, String key, String action, String detail) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(toXml(doc, settings));
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new ServiceRuntimeException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    private static Element toXml(Document doc, Object value) {
        Element el;
        if (value instanceof Map<?, ?> map) {
            el = doc.createElement(value instanceof ConfigMap ? "configmap" : "struct");
            if (value instanceof ConfigMap configMap) {
                el.setAttribute("name", configMap.getName());
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Element child = toXml(doc, entry.getValue());
                child.setAttribute("key", String.valueOf(entry.getKey()));
                el.appendChild(child);
            }
        } else if (value instanceof List<?> list) {
            el = doc.createElement("array");
            for (Object item : list) {
                el.appendChild(toXml(doc, item));
            }
        } else if (value == null) {
            el = doc.createElement("null");
        } else {
            el = doc.createElement(value instanceof Boolean ? "boolean" : value instanceof Integer ? "int"
                    : value instanceof Long ? "long" : value instanceof Number ? "double" : "string");
            el.setTextContent(value.toString());
        }
        return el;
    }

    @SuppressWarnings("unchecked")
    private Object fromXml(Element el) {
        String text = el.getTextContent();
        switch (el.getTagName()) {
            case "configmap":
            case "struct":
                Map<Object, Object> map = "configmap".equals(el.getTagName()) ? new ConfigMap(this, el.getAttribute("name")) : new Struct();
                for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element child) {
                        map.put(child.getAttribute("key"), fromXml(child));
                    }
                }
                return map;
            case "array":
                Array array = new Array();
                for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element child) {
                        array.add(fromXml(child));
                    }
                }
                return array;
            case "null":
                return null;
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            case "double":
                return Double.valueOf(text);
            default:
                return text;
        }
    }
}
