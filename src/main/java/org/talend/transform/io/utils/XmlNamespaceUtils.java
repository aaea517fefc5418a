package org.talend.transform.io.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the namespaces declared by a schema in its property "talend.xml.namespaces".
 * <p>
 * The value lists "prefix=uri" pairs separated by white space or ';', for example
 * {@code "ns1=http://a.org/x ns2=urn:b"}. An empty prefix ("=uri") is the default namespace.
 */
public final class XmlNamespaceUtils {

    private XmlNamespaceUtils() {
    }

    /**
     * The namespace URIs by prefix, in the declared order, or null when the value is blank.
     */
    public static Map<String, String> getXmlNamespaces(String prop) {
        if (prop == null || prop.trim().isEmpty()) {
            return null;
        }
        Map<String, String> namespaces = new LinkedHashMap<>();
        for (String pair : prop.trim().split("[;\\s]+")) {
            int pos = pair.indexOf('=');
            if (pos >= 0 && pos < pair.length() - 1) {
                namespaces.put(pair.substring(0, pos), pair.substring(pos + 1));
            }
        }
        return namespaces;
    }
}
