package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.function.Consumer;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.parser.internal.MqlParsingContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;

/**
 * Base of the functions that parse a text generated while the script runs (an expression or a
 * query). The generated text may call the parameterized with of the running script.
 */
public abstract class AbstractEvalContent extends AbstractDsqlFunction {

    protected AbstractEvalContent(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, defaultNbrOfArguments, argumentsTypes);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    /**
     * The value comes from a text known only at run time, so its schema is unknown.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return MqlSchemaConstants.getUnknownSchema();
    }

    /**
     * @param context the context of the running script
     * @return what gives the parsing context the parameterized with of the running script
     */
    protected Consumer<MqlParsingContext> getParsingContextUpdater(MqlInterpreterContext context) {
        return parsingContext -> context.getParameterizedWithNames().forEach(parsingContext::addParameterizedWithMethod);
    }
}
