/*
 * Acts as a collect step that turns a stream datum into one datum through the inherited collect.
 * It prints as mapAndCollect with its array index passed through optional, and it copies its
 * collect settings via finalizeCollectFunctionCopy.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;

public class MapAndCollectFunction extends AbstractCollectFunction {

    @Override
    public MqlDatum apply(MqlStreamDatum mqlStreamDatum) {
        return collect(mqlStreamDatum);
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitMapAndCollect(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        print("mapAndCollect", buf, optional(getArrayIndex()));
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        MapAndCollectFunction copy = new MapAndCollectFunction();
        finalizeCollectFunctionCopy(copy);
        return copy;
    }
}
