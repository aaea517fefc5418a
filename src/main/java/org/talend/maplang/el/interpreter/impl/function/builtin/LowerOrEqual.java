/*
 * Comparison function "lowerOrEqual", for the <= operator. check accepts a compare result of zero
 * or below, so equal values give true.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

/**
 * Custom function &lt;= operator
 *
 */
public class LowerOrEqual extends AbstractCompare {

    public static final String NAME = "lowerOrEqual";
    
    public LowerOrEqual(){
        super(NAME);
    }

    @Override
    protected boolean check(int compareResult) {
        return compareResult <= 0;
    }

}
