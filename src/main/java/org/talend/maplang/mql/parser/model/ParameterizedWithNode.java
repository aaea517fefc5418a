/*
 * Model node for a with clause that declares a method. It holds the method name and the parameter
 * nodes in written order, on top of the conditional content its parent holds. Parameters are
 * appended one at a time and read back by position, and their count gives the number of arguments.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * With clause declaring a method: "with name(p1, p2) = content". Calls "name(a, b)" in the script
 * give the content with the parameters bound to the arguments.
 */
public class ParameterizedWithNode extends AbstractConditionalAssignHolder {

    private String methodName;

    /** HPATH nodes whose images are the parameter names */
    private List<ELNode> parameterNodes = new ArrayList<>();

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void addParameterNode(ELNode parameterNode) {
        // Appends in call order, which must follow the written order because index i is read back
        // as the i-th parameter. Duplicate parameters are not rejected.
        parameterNodes.add(parameterNode);
    }

    public int getNbrOfParameters() {
        return parameterNodes.size();
    }

    public ELNode getParameterNode(int index) {
        // index must run from 0 to getNbrOfParameters() - 1; any other value makes ArrayList.get
        // throw IndexOutOfBoundsException.
        return parameterNodes.get(index);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((methodName == null) ? 0 : methodName.hashCode());
        result = prime * result + parameterNodes.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj))
            return false;
        ParameterizedWithNode other = (ParameterizedWithNode) obj;
        if (methodName == null ? other.methodName != null : !methodName.equals(other.methodName))
            return false;
        // List equality depends on order, so name(a, b) and name(b, a) with the same content are
        // not equal.
        return parameterNodes.equals(other.parameterNodes);
    }

    @Override
    public String toString() {
        return "ParameterizedWithNode [methodName=" + methodName + ", parameterNodes=" + parameterNodes + ", "
                + super.toString() + "]";
    }

}
