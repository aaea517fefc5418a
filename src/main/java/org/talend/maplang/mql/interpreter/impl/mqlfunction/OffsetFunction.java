/*
 * Stream stage that drops leading items before handing the stream to its single child. The offset
 * comes from MqlFunctionUtils.getOffsetValue and is evaluated once per apply call.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlStreamFunction;
import org.talend.maplang.mql.schema.MqlSchema;

public class OffsetFunction extends AbstractMqlFunction implements MqlStreamFunction {

    private ELNode offsetExprNode;

    public OffsetFunction(ELNode offsetExprNode) {
        this.offsetExprNode = offsetExprNode;
    }

    public ELNode getOffsetExprNode() {
        return offsetExprNode;
    }

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        checkCanceled();
        MqlStreamDatum offsetStream = mqlStreamDatum;
        // The expression is evaluated against the whole stream datum, not against each item. A
        // null result (missing, invalid or negative, the last two logged) leaves the stream
        // unchanged.
        Long offsetValue = MqlFunctionUtils.getOffsetValue(getContext(), offsetExprNode, mqlStreamDatum);
        if(offsetValue!=null) {
            offsetStream = mqlStreamDatum.skip(offsetValue);
        }
        return getChildAsStreamFunction().apply(offsetStream);
    }

    @Override
    void setOutputMqlSchema(MqlSchema mqlSchema) {
        super.setOutputMqlSchema(mqlSchema);
        getSingleChild().setOutputMqlSchema(mqlSchema);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitOffset(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("offset", buf, offsetExprNode);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        // The copy is built from a copy of the expression node.
        return new OffsetFunction(copy(offsetExprNode));
    }
}
