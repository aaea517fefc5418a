package org.talend.transform.io;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.talend.transform.io.utils.XmlNamespaceUtils;

/**
 * Stacked scopes of namespace prefixes declared by schemas (property "talend.xml.namespaces"). A
 * URI resolves to the prefix of the innermost scope that declares it.
 */
public class XmlNamespaceContext {

    private final Stack<Map<String, String>> _scopes = new Stack<>();

    /**
     * Opens a scope with the prefixes of the given property value (see XmlNamespaceUtils); a
     * blank value opens an empty scope. Each start must be paired with an end.
     */
    public void start(String nsProp) {
        Map<String, String> prefixesByUri = new HashMap<>();
        Map<String, String> namespaces = XmlNamespaceUtils.getXmlNamespaces(nsProp);
        if (namespaces != null) {
            for (Map.Entry<String, String> entry : namespaces.entrySet()) {
                prefixesByUri.put(entry.getValue(), entry.getKey());
            }
        }
        _scopes.push(prefixesByUri);
    }

    public void end() {
        if (!_scopes.isEmpty()) {
            _scopes.pop();
        }
    }

    /**
     * The prefix declared for the URI, or null when no open scope declares it.
     */
    public String getPrefix(String uri) {
        for (int i = _scopes.size() - 1; i >= 0; i--) {
            String prefix = _scopes.get(i).get(uri);
            if (prefix != null) {
                return prefix;
            }
        }
        return null;
    }
}
