/*
 * Holds one "keyword $variable = expression" clause: a subclass fixes the keyword at construction,
 * and the parser then sets the variable name, its range and the expression separately. Equality
 * and hashing use only the variable name and the expression, so the keyword and the ranges make
 * two clauses differ only through their concrete class.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * Clause giving a variable the value of an expression: "keyword $variable = expression".
 */
public abstract class AbstractVariableNode extends AbstractMqlNode implements WithELNode {

    /** the clause keyword, as "let" */
    private final String keyword;

    /** variable name, with its '$' */
    private String variable;

    /**
     * Position of the variable name alone, apart from the range of the whole clause.
     */
    private Range variableRange;

    private ELNode elNode;

    protected AbstractVariableNode(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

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
    public ELNode getELNode() {
        return elNode;
    }

    @Override
    public void setELNode(ELNode elNode) {
        // Unlike the variable setters, this rejects null; the field still stays null until this is
        // first called.
        this.elNode = MqlNode.requireNonNull(elNode, "elNode");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((elNode == null) ? 0 : elNode.hashCode());
        result = prime * result + ((variable == null) ? 0 : variable.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class check keeps two clauses with the same variable and expression, but of
        // different subclasses, unequal.
        if (getClass() != obj.getClass())
            return false;
        AbstractVariableNode other = (AbstractVariableNode) obj;
        if (variable == null) {
            if (other.variable != null)
                return false;
        } else if (!variable.equals(other.variable))
            return false;
        return elNode == null ? other.elNode == null : elNode.equals(other.elNode);
    }

    @Override
    public String toString() {
        return keyword + " " + variable + " = " + elNode;
    }

}
