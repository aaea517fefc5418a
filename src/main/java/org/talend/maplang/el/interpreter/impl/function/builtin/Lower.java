/*
 * Comparison function "lower", for the < operator. check returns true only for a negative compare
 * result.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

/**
 * Custom function &lt; operator
 *
 */
public class Lower extends AbstractCompare {

    public static final String NAME = "lower";

    public Lower() {
        super(NAME);
    }

    @Override
    protected boolean check(int compareResult) {
        return compareResult < 0;
    }

}
