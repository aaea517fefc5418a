package org.talend.maplang.el.parser.internal;

import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLFunctions;

/**
 * What a parser knows of its caller's language while it parses: the functions and the custom
 * (word) operators. Both may be null.
 */
public class ParsingContext {

    private DSLFunctions dslFunctions;

    private CustomOperators customOperators;

    public DSLFunctions getDslFunctions() {
        return dslFunctions;
    }

    public void setDslFunctions(DSLFunctions dslFunctions) {
        this.dslFunctions = dslFunctions;
    }

    public CustomOperators getCustomOperators() {
        return customOperators;
    }

    public void setCustomOperators(CustomOperators customOperators) {
        this.customOperators = customOperators;
    }
}
