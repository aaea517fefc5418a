package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Compiles a parsed MQL script into a tree of functions.
 */
public interface MqlFunctionBuilder {

    MqlFunctionBuilder setInputName(String inputName);

    MqlFunctionBuilder setInputMqlSchema(MqlSchema inputMqlSchema);

    /**
     * @param outputMqlSchema the expected output schema, checked against the script; null to
     *        build the output schema from the script
     */
    MqlFunctionBuilder setOutputMqlSchema(MqlSchema outputMqlSchema);

    /**
     * @return the main function of the script, or null if the monitor was canceled
     */
    MqlSingleFunction build(ScriptNode scriptNode, ProgressMonitor monitor);

    /**
     * Compiles a query generated while the script runs (a sub-query).
     *
     * @return the main function of the query, or null if the monitor was canceled
     */
    MqlSingleFunction build(QueryNode queryNode, ProgressMonitor monitor);
}
