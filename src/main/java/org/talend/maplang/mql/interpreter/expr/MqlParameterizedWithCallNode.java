package org.talend.maplang.mql.interpreter.expr;

import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * A call of a parameterized with: its image is the name, its children the parameter expressions.
 * Each call gets its own copy of the function of the parameterized with.
 */
public class MqlParameterizedWithCallNode extends ELNode {

    private MainFunction function;

    private MqlSchema parametersSchema;

    public MqlParameterizedWithCallNode(ELNodeType type, String name) {
        super(type, name);
    }

    public String getName() {
        return getImage();
    }

    public ELNode[] getParameterNodes() {
        List<ELNode> children = getChildren();
        return children.toArray(new ELNode[children.size()]);
    }

    public boolean hasFunction() {
        return function != null;
    }

    public MainFunction getFunction() {
        return function;
    }

    public void setFunction(MainFunction function) {
        this.function = function;
    }

    /**
     * @param parametersSchema the record schema of the parameters, by name
     */
    public void setParametersSchema(MqlSchema parametersSchema) {
        this.parametersSchema = parametersSchema;
    }

    public MqlSchema getParametersSchema() {
        return parametersSchema;
    }

}
