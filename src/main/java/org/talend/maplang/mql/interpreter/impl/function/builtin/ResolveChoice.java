/*
 * Implements resolveChoice, a function that exists only in the query interpreter, takes one
 * argument and returns an integer. If the argument is a path node whose schema is a choice, it
 * evaluates the path. It then asks the datum adapter from the interpreter context to resolve that
 * value against the choice schema. For any other argument it returns -1. The plain call always
 * throws, so the function works only through extendedCall.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * query language resolveChoice function.
 */
public class ResolveChoice extends AbstractDsqlFunction {

    public static final String NAME = "resolveChoice";

    public ResolveChoice() {
        super(NAME, RESULT_INTEGER_CLASS, 1, new String[] { "any" });
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.INTEGER_SCHEMA;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];
        // The branch is decided only by the node type and its schema, so an argument that is not a
        // path node is never evaluated.
        if (argNode instanceof HPathNode) {
            HPathNode pathNode = (HPathNode) argNode;
            MqlSchema mqlSchema = pathNode.getMqlSchema();
            // A null schema, or a schema of any type other than a choice, falls through to -1
            // without the path being evaluated.
            if (mqlSchema != null && mqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
                ExprValue exprValue = pathNode.accept(evalVisitor);
                // The value passed to the adapter is the evaluated value of the path, together
                // with the same choice schema that was checked above.
                return context.getDatumConfig().getDatumAdapter().resolveChoice(choiceSchema, exprValue.getValue());
            }
        }
        return -1;
    }
}
