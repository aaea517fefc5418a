package org.talend.maplang.mql.parser.internal;

import java.util.HashSet;
import java.util.Set;

import org.talend.maplang.el.parser.internal.ParsingContext;

/**
 * What the DSQL parser knows while it parses: besides the functions and custom operators, the
 * names of the parameterized with-methods, so that "name(a, b)" is read as a call of the method
 * and not of a function. The script declares them ("with name(p1, p2) = ..."); a caller parsing a
 * text generated at run time registers those of the running script.
 */
public class MqlParsingContext extends ParsingContext {

    private Set<String> parameterizedWithMethods = new HashSet<>();

    public void addParameterizedWithMethod(String methodName) {
        parameterizedWithMethods.add(methodName);
    }

    public boolean isParameterizedWithMethod(String methodName) {
        return parameterizedWithMethods.contains(methodName);
    }
}
