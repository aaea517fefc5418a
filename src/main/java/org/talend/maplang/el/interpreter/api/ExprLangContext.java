package org.talend.maplang.el.interpreter.api;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathStore;

/**
 * Everything an expression evaluation needs besides the expression itself: the value store, the
 * functions (keyed by lower-cased name), the class loaders, the value factory and a cache shared by
 * the functions. A new context is empty; ExprInterpreterImpl.initContext fills the parts left null.
 */
public class ExprLangContext {

    private HPathStore _store;

    private Map<String, ExprLangFunction> _functions;

    private ClassLoader _javaClassLoader;

    private ClassLoader _extensionsClassLoader;

    /**
     * java:call and java:new are refused unless this is set.
     */
    private boolean _javaCallAllowed = false;

    private ExprValueFactory _exprValueFactory;

    private final Map<String, Object> _cache = new HashMap<>();

    public HPathStore getStore() {
        return _store;
    }

    public void setStore(HPathStore store) {
        _store = store;
    }

    public Map<String, ExprLangFunction> getFunctions() {
        return _functions;
    }

    public void setFunctions(Map<String, ExprLangFunction> functions) {
        _functions = functions;
    }

    public ClassLoader getJavaClassLoader() {
        return _javaClassLoader;
    }

    public void setJavaClassLoader(ClassLoader javaClassLoader) {
        _javaClassLoader = javaClassLoader;
    }

    /**
     * @return the class loader whose ExprLangFunction services are loaded after the core ones
     */
    public ClassLoader getExtensionsClassLoader() {
        return _extensionsClassLoader;
    }

    public void setExtensionsClassLoader(ClassLoader extensionsClassLoader) {
        _extensionsClassLoader = extensionsClassLoader;
    }

    public boolean isJavaCallAllowed() {
        return _javaCallAllowed;
    }

    public void setJavaCallAllowed(boolean javaCallAllowed) {
        _javaCallAllowed = javaCallAllowed;
    }

    public ExprValueFactory getExprValueFactory() {
        return _exprValueFactory;
    }

    public void setExprValueFactory(ExprValueFactory exprValueFactory) {
        _exprValueFactory = exprValueFactory;
    }

    /**
     * @return a map the functions may use to keep data between calls; it lives as long as the
     *         context
     */
    public Map<String, Object> getCache() {
        return _cache;
    }
}
