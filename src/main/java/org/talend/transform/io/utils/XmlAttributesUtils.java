package org.talend.transform.io.utils;

import javax.xml.XMLConstants;

import org.xml.sax.Attributes;

/**
 * Tests on SAX attributes of the XML schema instance namespace (xsi:nil, xsi:type).
 */
public final class XmlAttributesUtils {

    private XmlAttributesUtils() {
    }

    /**
     * True when the attributes hold xsi:nil="true" (by namespace, or by the qName "xsi:nil" when
     * the parser gives no namespace).
     */
    public static boolean hasNilAttribute(Attributes atts) {
        for (int i = 0; i < atts.getLength(); i++) {
            if (isXsiAttribute(atts, i, "nil")) {
                String value = atts.getValue(i);
                return "true".equals(value) || "1".equals(value);
            }
        }
        return false;
    }

    public static boolean isXsiType(Attributes atts, int i) {
        return isXsiAttribute(atts, i, "type");
    }

    public static boolean inXsiNamespace(Attributes atts, int i) {
        String uri = atts.getURI(i);
        if (uri != null && !uri.isEmpty()) {
            return XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(uri);
        }
        String qName = atts.getQName(i);
        return qName != null && qName.startsWith("xsi:");
    }

    private static boolean isXsiAttribute(Attributes atts, int i, String localName) {
        if (!inXsiNamespace(atts, i)) {
            return false;
        }
        String name = atts.getLocalName(i);
        if (name == null || name.isEmpty()) {
            name = atts.getQName(i).substring("xsi:".length());
        }
        return localName.equals(name);
    }
}
