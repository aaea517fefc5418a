package org.talend.maplang.mql.parser.model;

import org.talend.maplang.mql.parser.MqlConstants;

/**
 * It models an immutable variable.<br/>
 * example of a 'with' clause :
 * 
 * <pre>
 * with identifier '=' expression ';'
 * </pre>
 * 
 * It can be seen as a constant.
 */
public class WithNode extends AbstractVariableNode {

    /**
     * Tags the variable with the WITH keyword constant; otherwise it is the same as SetNode.
     */
    public WithNode() {
        super(MqlConstants.WITH);
    }

}
