/*
 * A variable node whose keyword the constructor fixes to MqlConstants.LET.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.mql.parser.MqlConstants;

/**
 * Let statement
 * 
 * 
 */
public class LetNode extends AbstractVariableNode {

    /**
     * Construct let node
     */
    public LetNode() {
        super(MqlConstants.LET);
    }

}
