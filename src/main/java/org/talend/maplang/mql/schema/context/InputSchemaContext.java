package org.talend.maplang.mql.schema.context;

import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.GroupByKey;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Context for schema resolution extracted from input sources (MQL FROM clauses). It allows to navigate through input
 * schemas from the context root (with the current FROM clause) to the parent contexts.
 */
public interface InputSchemaContext {

    /**
     * False at the top of the chain; getParentContext walks from the current FROM clause towards
     * enclosing contexts.
     */
    boolean hasParentContext();

    InputSchemaContext getParentContext();

    MqlSchema getMqlSchema();

    /**
     * Check this before getAlias, since a context may be entered without an alias.
     */
    boolean hasAlias();

    String getAlias();

    /**
     * Creates and returns context for the ForExp FROM clause (next InputSchemaContext)
     * 
     * @param iterParam iteration info
     * @return new input schema context
     */
    InputSchemaContext enterFromContext(IterParam iterParam);

    /**
     * Creates and returns context for the unnest clause (next InputSchemaContext)
     * 
     * @param unnest iteration info
     * @return new input schema context
     */
    InputSchemaContext enterUnnestContext(IterParam unnest);

    /**
     * Creates and returns context for a join (next InputSchemaContext)
     * 
     * @param joinExpr join expression
     * @param joinType join type
     * @param alias state name
     * @return new input schema context
     */
    InputSchemaContext enterJoinContext(ELNode joinExpr, String joinType, String alias);

    /**
     * Creates and returns context for a group-by (next InputSchemaContext)
     * 
     * @param groupByKeys group-by keys
     * @param alias state name
     * @return new input schema context
     */
    InputSchemaContext enterGroupByContext(List<GroupByKey> groupByKeys, String alias);

    /**
     * Returns schema for a specific FWITH clause.
     * 
     * @param alias FWITH clause alias
     * @return FWITH clause schema
     */
    MqlSchema getSchema(String alias);

    /**
     * Creates and returns context for a ParameterizedWith (next InputSchemaContext)
     * 
     * @param parameterizedWithName ParameterizedWith name
     * @param mqlSchemaParams array of input schemas as parameter
     * @return new input schema context
     */
    public InputSchemaContext enterParameterizedWithCallContext(String parameterizedWithName,
            MqlSchema[] mqlSchemaParams);

    /**
     * These methods are used to run through all linked schema contexts from a context to the top.
     */
    boolean hasLinkedSchemaContext();

    /**
     * Used with getLinkedSchemaContext to walk the linked contexts by position, up to this size.
     */
    int getLinkedSchemaContextSize();

    InputSchemaContext getLinkedSchemaContext(int indice);

    /**
     * Returns schema for both alias/non alias part.
     */
    MqlSchema getMixedMqlSchema();

    boolean isGroupBy();

    /**
     * The alias is the key under which the produced schema is recorded for this context.
     */
    void storeOutputSchema(String alias, MqlSchema schema);

    public Range getIterRange();
}
