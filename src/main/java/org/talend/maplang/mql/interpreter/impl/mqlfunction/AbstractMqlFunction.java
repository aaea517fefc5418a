/*
 * Base class for the nodes of a tree of MQL query functions. Each node holds a parent link, an
 * ordered list of children, the interpreter context, a datum builder and an output schema.
 * Subclasses use the context to evaluate expressions, build datums and check cancellation, so
 * setContext must be called before those helpers run. The schema accessors can resolve link
 * schemas and fall back to a schema inferred from a value when the declared one is null or
 * unknown. Printing follows the chain of children to render script text, and copying uses doCopy
 * followed by finalizeCopy to rebuild the subtree.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.datum.JoinDatum;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.datum.StoreDatum;
import org.talend.maplang.mql.datum.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.impl.MqlInterpreterCanceledException;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.datum.impl.MqlStreamDatumImpl;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaConstants;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlFunctionException;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.MqlScriptExporter;

public abstract class AbstractMqlFunction {

    private AbstractMqlFunction parentFunction;

    /**
     * Stays null until the first addChild, so every accessor treats null and empty alike.
     */
    private List<AbstractMqlFunction> childrenFunctions;

    private MqlInterpreterContext context;

    private MqlDatumBuilder mqlDatumBuilder;

    private MqlSchema outputMqlSchema;

    protected AbstractMqlFunction() {
    }

    void setContext(MqlInterpreterContext context) {
        this.context = context;
    }

    void setOutputDatumBuilder(MqlDatumBuilder outputDatumBuilder) {
        this.mqlDatumBuilder = outputDatumBuilder;
    }

    protected MqlInterpreterContext getContext() {
        return context;
    }

    protected MqlDatumBuilder getMqlDatumBuilder() {
        return mqlDatumBuilder;
    }

    void setOutputMqlSchema(MqlSchema mqlSchema) {
        this.outputMqlSchema = mqlSchema;
    }

    public MqlSchema getOutputMqlSchema() {
        return outputMqlSchema;
    }

    /**
     * Return the MQL schema of output nodes filtered by this function. This schema can be the main MQL schema or the
     * MQL schema of a JOIN or a STORE.
     * 
     * @param unref if true the link schema returned is the schema of the object it references
     * @param expand if true the link schema is expanded and becomes a nested record schema
     * @return the MQL schema of output nodes filtered by this function
     */
    public MqlSchema getOutputMqlSchema(boolean unref, boolean expand) {
        // Without unref the raw schema, which may be a link, is returned unchanged.
        return unref ? unref(outputMqlSchema, expand) : outputMqlSchema;
    }

    public MqlSchema getOutputMqlSchema(Object value) {
        // A known declared schema takes precedence, and the value is consulted only when the
        // schema is null or unknown.
        if (outputMqlSchema != null && !MqlSchemaUtils.isUnknown(outputMqlSchema)) {
            return outputMqlSchema;
        }
        // A missing value yields a copy of the unknown schema rather than the shared constant.
        return MissingDatum.isMissingValue(value) ? MqlSchemaConstants.UNKNOWN_SCHEMA.copy()
                : context.getMqlSchemaForValue(value);
    }

    public MqlSchema getOutputMqlSchema(Object value, boolean unref, boolean expand) {
        // Same fallback as the single-argument form, but the declared schema is unreferenced
        // first, so a link whose target is known counts as known.
        MqlSchema outputSchema = unref ? unref(outputMqlSchema, expand) : outputMqlSchema;
        if (outputSchema != null && !MqlSchemaUtils.isUnknown(outputSchema)) {
            return outputSchema;
        }
        return MissingDatum.isMissingValue(value) ? MqlSchemaConstants.UNKNOWN_SCHEMA.copy()
                : context.getMqlSchemaForValue(value);
    }

    /**
     * Return the schema of output nodes as a record schema. Throw an exception if it is not a record schema and return
     * null if its is unknown schema.
     * 
     * @return the schema of output nodes as a record schema
     */
    protected RecordMqlSchema getOutputRecordMqlSchema() {
        // Unreferenced without expansion, so a link is checked as the schema it points to.
        MqlSchema outputSchema = unref(outputMqlSchema);
        if (MqlSchemaUtils.isRecord(outputSchema)) {
            return (RecordMqlSchema) outputSchema;
        }
        if (MqlSchemaUtils.isUnknown(outputSchema)) {
            return null;
        }
        throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));
    }

    protected ArrayMqlSchema getOutputArrayMqlSchema() {
        MqlSchema outputSchema = unref(outputMqlSchema);
        if (outputSchema instanceof ArrayMqlSchema) {
            return (ArrayMqlSchema) outputSchema;
        }
        if (MqlSchemaUtils.isUnknown(outputSchema)) {
            return null;
        }
        throw new MqlDatumException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ARRAY));
    }

    boolean hasParent() {
        return parentFunction != null;
    }

    void setParent(AbstractMqlFunction parent) {
        parentFunction = parent;
    }

    AbstractMqlFunction getParent() {
        return parentFunction;
    }

    public boolean hasChildren() {
        return childrenFunctions != null && !childrenFunctions.isEmpty();
    }

    boolean hasSingleChild() {
        return getChildrenSize() == 1;
    }

    public int getChildrenSize() {
        // Returns 0 when no child was ever added, so hasSingleChild is false for a leaf.
        return childrenFunctions != null ? childrenFunctions.size() : 0;
    }

    void addChild(AbstractMqlFunction child) {
        if (childrenFunctions == null) {
            childrenFunctions = new ArrayList<AbstractMqlFunction>();
        }
        childrenFunctions.add(child);
    }

    public AbstractMqlFunction getChild(int index) {
        // Returns null only when no child was ever added; a bad index on an existing list throws
        // IndexOutOfBoundsException.
        return childrenFunctions != null ? childrenFunctions.get(index) : null;
    }

    AbstractMqlFunction getSingleChild() {
        // Unlike getFirstChild, this fails both with no children and with two or more.
        if (childrenFunctions != null && childrenFunctions.size() == 1) {
            return childrenFunctions.get(0);
        }
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.invalidChildrenSize"));
    }

    AbstractMqlFunction getFirstChild() {
        if (childrenFunctions != null && !childrenFunctions.isEmpty()) {
            return childrenFunctions.get(0);
        }
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingChildFunction"));
    }

    AbstractMqlFunction getLastChild() {
        if (childrenFunctions != null && !childrenFunctions.isEmpty()) {
            return childrenFunctions.get(childrenFunctions.size() - 1);
        }
        throw new MqlFunctionException(Messages.getMessage("MqlFunction.missingChildFunction"));
    }

    protected MqlSingleFunction getChildAsSingleFunction(int index) {
        return asSingleFunction(getChild(index));
    }

    protected MqlSingleFunction getChildAsSingleFunction() {
        return asSingleFunction(getSingleChild());
    }

    /**
     * Narrows a child to the single-datum interface, or throws MqlFunctionException naming both
     * the actual and the expected class.
     */
    protected MqlSingleFunction asSingleFunction(AbstractMqlFunction child) {
        if (child instanceof MqlSingleFunction) {
            return (MqlSingleFunction) child;
        }
        throw new MqlFunctionException(
                Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlSingleFunction.class));
    }

    protected MqlStreamFunction getChildAsStreamFunction(int index) {
        return asStreamFunction(getChild(index));
    }

    protected MqlStreamFunction getChildAsStreamFunction() {
        return asStreamFunction(getSingleChild());
    }

    protected MqlStreamFunction asStreamFunction(AbstractMqlFunction child) {
        if (child instanceof MqlStreamFunction) {
            return (MqlStreamFunction) child;
        }
        throw new MqlFunctionException(
                Messages.getMessage("MqlFunction.invalidChildFunction", child.getClass(), MqlStreamFunction.class));
    }

    public abstract <T> T accept(MqlFunctionsVisitor<T> visitor);

    /**
     * Pairs the produced stream with the input datum it came from.
     */
    protected MqlStreamDatum newMqlStreamDatum(Stream<MqlDatum> inputStream, MqlDatum input) {
        return new MqlStreamDatumImpl(input, inputStream);
    }

    protected JoinDatum asJoinDatum(MqlDatum datum) {
        if (datum instanceof JoinDatum) {
            return (JoinDatum) datum;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", JoinDatum.class));
    }

    protected StoreDatum asStoreDatum(MqlDatum datum) {
        if (datum instanceof StoreDatum) {
            return (StoreDatum) datum;
        }
        throw new MqlDatumException(Messages.getMessage("MqlDatum.notOfType", StoreDatum.class));
    }

    protected MqlDatum newSingleDatum(Object value, MqlSchema mqlSchema) {
        // Missing values skip the builder and become a MissingDatum, which keeps "missing"
        // distinct from an explicit null.
        if (MissingDatum.isMissingValue(value)) {
            return new MissingDatum();
        }
        return context.getDatumConfig().getMqlDatumBuilder().newSingleDatum(value, mqlSchema, context);
    }

    protected MqlDatum nullDatum() {
        // Builds an explicit null datum typed with the null schema, unlike missingDatum.
        return context.getDatumConfig().getMqlDatumBuilder().newSingleDatum(null, MqlSchemaConstants.NULL_SCHEMA,
                context);
    }

    protected MqlDatum missingDatum() {
        return new MissingDatum();
    }

    protected boolean isMissingDatum(MqlDatum datum) {
        return datum instanceof MissingDatum;
    }

    protected ExprValue newExprValue(Object value) {
        return getContext().getMqlExprValueFactory().create(value, getContext().getDatumConfig().getDatumAdapter());
    }

    protected boolean isCanceled() {
        // Without a progress monitor the function is never considered canceled.
        return context.getProgressMonitor() != null && context.getProgressMonitor().isCanceled();
    }

    /**
     * Evaluates the same expression against both datums and compares the results as ExprValues. If
     * either side is null, the pair counts as equal after evalExpr has logged it. With reversed, a
     * result of 1 becomes -1, giving descending order.
     */
    protected int compare(ELNode exprNode, MqlDatum datum1, MqlDatum datum2, boolean reversed) {
        Object value1 = evalExpr(exprNode, datum1);
        Object value2 = evalExpr(exprNode, datum2);
        if (value1 == null || value2 == null) {
            return 0;
        }
        ExprValue exprValue1 = newExprValue(value1);
        ExprValue exprValue2 = newExprValue(value2);
        int result = exprValue1.compareTo(exprValue2);
        return reversed ? -1 * result : result;
    }

    protected Object evalExpr(ELNode exprNode, MqlDatum datum) {
        Object value = getContext().evalExpr(exprNode, new ExprEvalContext(datum));
        // A null result is logged as an exception carrying the expression's range, but it is not
        // thrown, so the caller still receives null.
        if (value == null) {
            String msg = Messages.getMessage("MqlFunction.nullValueNotComparable");
            MqlFunctionException ex =
                    new MqlFunctionException(msg, getContext().getDslContent(), exprNode.getRange());
            getContext().logException(ex);
        }
        return value;
    }

    protected void checkCanceled() {
        if (isCanceled()) {
            // Aborts evaluation by unwinding through the exception rather than returning a flag.
            throw new MqlInterpreterCanceledException();
        }
    }

    protected boolean hasMainFunctionParent() {
        return hasMainFunctionParent(this);
    }

    /**
     * Walks up the ancestors recursively, and the nearest MainFunction decides: the result is true
     * only if that function is not a subquery, and ancestors above it are not checked. A chain
     * with no MainFunction gives false.
     */
    private boolean hasMainFunctionParent(AbstractMqlFunction function) {
        AbstractMqlFunction parent = function.getParent();
        if (parent == null) {
            return false;
        }
        if (parent instanceof MainFunction) {
            return !((MainFunction) parent).isSubQuery();
        }
        return hasMainFunctionParent(parent);
    }

    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        print(buf);
        return buf.toString();
    }

    protected abstract void print(StringBuilder buf);

    protected void comma(StringBuilder buf) {
        buf.append(",");
    }

    /**
     * Emits "name(arg1,arg2)" and then the child chain. For example, print("filter", buf, x) on a
     * node with one child gives "filter(x)." followed by the child's own text.
     */
    protected void print(String name, StringBuilder buf, Object... args) {
        func(name, buf);
        args(buf, args);
        next(buf);
    }

    protected void func(String name, StringBuilder buf) {
        buf.append(name);
        buf.append("(");
    }

    protected void close(StringBuilder buf) {
        buf.append(")");
    }

    protected void closeAnd(StringBuilder buf) {
        buf.append(").");
    }

    protected void next(StringBuilder buf) {
        buf.append(")");
        // Recurses into the child after a dot; getSingleChild throws if there is more than one
        // child.
        if (getChildrenSize() > 0) {
            buf.append(".");
            getSingleChild().print(buf);
        }
    }

    protected void next(StringBuilder buf, int index) {
        // Variant for functions with several children: it always appends ")." and prints the child
        // at the given index.
        buf.append(").");
        getChild(index).print(buf);
    }

    protected void keyword(String keyword, StringBuilder buf) {
        buf.append(".");
        buf.append(keyword);
        buf.append("(");
    }

    protected void args(StringBuilder buf, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                comma(buf);
            }
            arg(buf, args[i]);
        }
    }

    protected void arg(StringBuilder buf, Object arg) {
        if (arg instanceof ELNode) {
            // Expression nodes are rendered as script text through the exporter's printer; other
            // values go through StringBuilder.append, so null prints as "null".
            buf.append(((ELNode) arg).toString(new MqlScriptExporter.DsqlExternalNodePrinter(null)));
        } else {
            buf.append(arg);
        }
    }

    protected String optional(Object arg) {
        // Renders null as an empty string so absent optional parts leave no text.
        return arg == null ? "" : arg.toString();
    }

    protected String optional(Object arg1, Object arg2) {
        // Returns the first non-null argument as a string, or an empty string when both are null.
        return arg1 != null ? arg1.toString() : (arg2 != null ? arg2.toString() : "");
    }

    /**
     * Shares the context and datum builder by reference with the copy. Each child is rebuilt with
     * doCopy plus its own finalizeCopy, so the whole subtree is duplicated and re-parented under
     * the copy. The output schema and the copy's own parent are not set here.
     */
    protected void finalizeCopy(AbstractMqlFunction copy) {
        copy.setContext(context);
        copy.setOutputDatumBuilder(mqlDatumBuilder);
        if (childrenFunctions != null) {
            for (AbstractMqlFunction childFunc : childrenFunctions) {
                AbstractMqlFunction childCopy = childFunc.doCopy();
                childFunc.finalizeCopy(childCopy);
                copy.addChild(childCopy);
                childCopy.setParent(copy);
            }
        }
    }

    /**
     * Creates a new instance carrying the subclass's own fields; finalizeCopy must follow to
     * attach the context and the children.
     */
    protected abstract AbstractMqlFunction doCopy();

    protected ELNode copy(ELNode node) {
        // Copies a node that may be absent, keeping null as null.
        return node != null ? node.copy() : null;
    }

    protected Range copy(Range range) {
        return range != null ? range.copy() : null;
    }

}
