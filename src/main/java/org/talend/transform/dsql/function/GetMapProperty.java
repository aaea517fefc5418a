/*
 * Defines the getMapProperty query function. It evaluates its single string argument and returns
 * the matching entry from the execution-properties map found in the interpreter context's
 * additional properties. Only the extended call path does this work: needExtendedCall always
 * returns true, and the plain call always throws. The result schema is always a string, and the
 * function is never an aggregation.
 */
package org.talend.transform.dsql.function;

import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;

/**
 * Function for TDM that returns the value of a map execution property.
 */
public class GetMapProperty extends AbstractExprLangFunction implements QueryLangFunction {

    private static final String FUNCTION_NAME = "getMapProperty";

    public GetMapProperty() {
        // Registers the name with a string result and exactly one parameter of type string.
        super(FUNCTION_NAME, RESULT_STRING_CLASS, 1, new String[] { "string" });
    }

    @Override
    public String getDescription() {
        return Messages.getMessage("TDMFunction.description.getMapProperty");
    }

	@Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // Rejects any argument count other than one before argNodes[0] is read.
        checkNbrOfArguments(argNodes, 1);

        // Retrieve the parameters
        ELNode argNode = argNodes[0];
        // The argument is an expression node, so it is evaluated through the visitor before its
        // string value is taken.
        String ptyName = argNode.accept(evalVisitor).stringValue();

        Map<String, Object> executionProperties = getExecutionProperties(context);
        // A missing properties map is an error, while a missing key only yields null from Map.get.
        if(executionProperties == null) {
            throw new ExprLangFunctionException(Messages.getMessage("TDMFunction.error.getMapProperty.noexecutionproperties"));
        }
        return executionProperties.get(ptyName);
    }

    public Map<String, Object> getExecutionProperties(MqlInterpreterContext context) {
        MqlAdditionalProperties props = context.getAdditionalProperties();
        // Unchecked cast: the property stored under this key is assumed to be a String-to-Object
        // map; a value of another type makes the cast fail here.
        return (Map<String, Object>) props.getProperty("org.talend.transform.runtime.execution.properties");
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
    public MqlSchema getResultSchema(MqlSchema... paramSchemas) {
        return MqlSchemaConstants.STRING_SCHEMA;
    }

    @Override
    public Object call(Object... args) throws ExprLangFunctionException {
        // Evaluation needs the interpreter context, which this signature lacks, so only
        // extendedCall can run the function.
        throw new UnsupportedOperationException();
    }

}
