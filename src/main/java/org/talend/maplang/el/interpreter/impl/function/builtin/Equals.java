/*
 * True when the shared comparison yields 0, which includes values equal within an optional
 * tolerance.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

public class Equals extends AbstractCompare {

    public static final String NAME = "equals";

    public Equals() {
        super(NAME);
    }

    @Override
    protected boolean check(int compareResult) {
        return compareResult == 0;
    }
    
}
