package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * The functions known to a DSL parser, looked up by name.
 */
public interface DSLFunctions {

    boolean isDefinedFunction(String functionName);

    /**
     * False for functions that are used only through an operator word.
     */
    boolean isVisibleFunction(String functionName);

    /**
     * True for functions that receive their arguments as unevaluated nodes.
     */
    boolean isExtendedFunction(String functionName);

    /**
     * Checks the arguments of an extended function call once the tree is built.
     */
    void validateArguments(DslContent dslContent, String functionName, ELNode functionNode);
}
