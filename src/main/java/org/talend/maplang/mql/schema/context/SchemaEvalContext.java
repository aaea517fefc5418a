package org.talend.maplang.mql.schema.context;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaContext;

/**
 * Adds expression-level schema evaluation to SchemaContext, always resolved against an
 * InputSchemaContext for the current input.
 */
public interface SchemaEvalContext extends SchemaContext {

    /**
     * Builds a schema for this node.
     * 
     * @param node node to eval
     * @param cxt evaluation context
     * @return new schema
     */
    MqlSchema evalSchemaForExprNode(ELNode node, InputSchemaContext cxt);

    MqlSchema getVariableSchema(String variable, InputSchemaContext cxt);

    String[] getParameterizedWithParameters(String name);
}
