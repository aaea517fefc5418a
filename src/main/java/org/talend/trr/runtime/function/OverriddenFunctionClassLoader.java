package org.talend.trr.runtime.function;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Extensions class loader of the rule interpreter. The interpreter loads the core functions first,
 * then those this loader lists, which replace core ones of the same name (as {@code matches} does).
 * So this loader answers the function service lookup with the rule functions only, listed in
 * {@value #RULE_FUNCTIONS}; classes and other resources come from its parent.
 */
public class OverriddenFunctionClassLoader extends ClassLoader {

    static final String FUNCTION_SERVICES =
            "META-INF/services/org.talend.maplang.el.interpreter.api.ExprLangFunction";

    static final String RULE_FUNCTIONS = "META-INF/trr/org.talend.maplang.el.interpreter.api.ExprLangFunction";

    public OverriddenFunctionClassLoader() {
        super(OverriddenFunctionClassLoader.class.getClassLoader());
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        if (FUNCTION_SERVICES.equals(name)) {
            return getParent().getResources(RULE_FUNCTIONS);
        }
        return super.getResources(name);
    }
}
