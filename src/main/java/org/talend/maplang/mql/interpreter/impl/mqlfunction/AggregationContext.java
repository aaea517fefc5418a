package org.talend.maplang.mql.interpreter.impl.mqlfunction;

/**
 * Represent if the aggregate functions or aggregate variables of the expression
 * need to be evaluated in a group or not.
 */
public class AggregationContext {

    /**
     * Key of the aggregation function call counter.
     */
    public static final String AGG_FUNC_COUNTER =
            "org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter";

    /**
     * Indicates that the expression is in a full aggregation context.
     */
    public static final AggregationContext FULL = new AggregationContext(Type.FULL);

    /**
     * Indicates that the expression is in a partial aggregation context.
     */
    public static final AggregationContext PARTIAL = new AggregationContext(Type.PARTIAL);

    /**
     * Indicates that the expression is in a non-aggregation context.
     */
    public static final AggregationContext NONE = new AggregationContext(Type.NONE);

    /**
     * Indicates whether the expression is in an aggregation context or not,
     * partial aggregation likely if the expression is in an aggregation context
     * but contains some aggregation function(s) or some aggregation variable(s).
     */
    public enum Type {
        NONE,
        PARTIAL,
        FULL
    }

    private Type type;

    public AggregationContext(Type type) {
        this.type = type;
    }

    /**
     * Indicates that the expression is <b>exclusively composed and only</b> of an aggregation
     * function call or aggregation variable(s).
     */
    public boolean isFull() {
        // Compares the type rather than the instance, so contexts built with the constructor
        // behave like the shared constants.
        return this.type == Type.FULL;
    }

    /**
     * Indicates that the expression is a partial aggregation context, either:
     * <ul>
     *     <li> the expression is composed only of aggregation functions calls and variable(s) and constants
     *     but also mapping variable(s) referenced at some level.</li>
     *     <li>the expression contains some aggregation functions calls and variable(s) but also a mapping variable
     *     referenced at some level and may have constants.</li>
     * </ul>
     */
    public boolean isPartial() {
        return this.type == Type.PARTIAL;
    }

    /**
     * Indicates that the expression is in a full or partial aggregation context.
     */
    public boolean isFullOrPartial() {
        return isFull() || isPartial();
    }

    /**
     * Indicates that the expression is not in an aggregation context.
     */
    public boolean isNone() {
        return this.type == Type.NONE;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Combines two contexts. NONE with NONE stays NONE and FULL with FULL stays FULL; any other
     * pair, or any pair involving PARTIAL, gives PARTIAL. The result does not depend on operand
     * order. aggCtx must not be null.
     */
    public AggregationContext merge(AggregationContext aggCtx) {
        switch (this.type) {
        case NONE:
            switch (aggCtx.getType()) {
            case NONE:
                return NONE;
            default:
                return PARTIAL;
            }
        case FULL:
            switch (aggCtx.getType()) {
            case FULL:
                return FULL;
            default:
                return PARTIAL;
            }
        case PARTIAL:
            return PARTIAL;
        }
        // Every Type value returns above, so the compiler is the only reason this line exists.
        return null;
    }
}
