package org.talend.maplang.mql.parser.model;

import org.talend.maplang.mql.parser.MqlConstants;

/**
 * It models a mutable variable.<br/>
 * example of a 'set' clause :
 * 
 * <pre>
 * "set" identifier '=' expression ';'
 * </pre>
 * 
 * It can be seen as a local variable.
 */
public class SetNode extends AbstractVariableNode {

    /**
     * Tags the variable with the SET keyword constant; otherwise it is the same as LetNode.
     */
    public SetNode() {
        super(MqlConstants.SET);
    }

}
