package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;

/**
 * It models an immutable variable.<br/>
 * example of a 'with' clause :
 * 
 * <pre>
 * with $identifier '=' content
 * </pre>
 * 
 * It can be seen as a constant. The content may be conditional, a record, an array or a query.
 */
public class WithNode extends AbstractConditionalAssignHolder {

    /** variable name, with its '$' */
    private String variable;

    private Range variableRange;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public Range getVariableRange() {
        return variableRange;
    }

    public void setVariableRange(Range variableRange) {
        this.variableRange = variableRange;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + ((variable == null) ? 0 : variable.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        WithNode other = (WithNode) obj;
        return variable == null ? other.variable == null : variable.equals(other.variable);
    }

    @Override
    public String toString() {
        return "WithNode [variable=" + variable + ", " + super.toString() + "]";
    }

}
