package org.talend.transform.io.xml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.io.RepConfiguration;

/**
 * Configuration of the XML representation: output encoding, whether to omit the XML declaration,
 * and namespaces (URI by prefix) declared on the root element of the output. By default: UTF-8,
 * with a declaration, no namespaces.
 */
public class XmlConfiguration implements RepConfiguration {

    private String _encoding = "UTF-8";

    private boolean _omitXMLDeclaration;

    private boolean _trimInput;

    private final Map<String, String> _namespaces = new LinkedHashMap<>();

    public XmlConfiguration() {
    }

    public String getEncoding() {
        return _encoding;
    }

    public XmlConfiguration setEncoding(String encoding) {
        _encoding = encoding;
        return this;
    }

    public boolean getOmitXMLDeclaration() {
        return _omitXMLDeclaration;
    }

    public XmlConfiguration setOmitXMLDeclaration(boolean omitXMLDeclaration) {
        _omitXMLDeclaration = omitXMLDeclaration;
        return this;
    }

    /** The namespace URIs by prefix ("default" or "" for the default namespace). */
    public Map<String, String> getNamespaces() {
        return _namespaces;
    }

    public boolean isConfiguredNamespace(String uri) {
        return _namespaces.containsValue(uri);
    }

    @Override
    public boolean isTrimInput() {
        return _trimInput;
    }

    public XmlConfiguration setTrimInput(boolean trimInput) {
        _trimInput = trimInput;
        return this;
    }
}
