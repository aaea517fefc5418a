package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;

/**
 * Stream stage that keeps the first N items, then hands the stream to its single child.
 */
public class LimitFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private ELNode limitExprNode;

    public LimitFunction(ELNode limitExprNode) {
        this.limitExprNode = limitExprNode;
    }

    public ELNode getLimitExprNode() {
        return limitExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum limitStream = mqlStreamDatum;
        // The limit is evaluated once against the stream datum. A null result (absent, missing,
        // invalid or negative) lets the whole stream pass; any error was already logged.
        Long limitValue = MqlFunctionUtils.getLimitValue(getContext(), limitExprNode, mqlStreamDatum);
        if (limitValue != null) {
            limitStream = mqlStreamDatum.limit(limitValue);
        }
        return getChildAsStreamFunction().apply(limitStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        // Limiting does not change item shape, so the child gets the same schema.
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitLimit(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("limit", buf, limitExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        return new LimitFunction(copy(limitExprNode));
    }
}
