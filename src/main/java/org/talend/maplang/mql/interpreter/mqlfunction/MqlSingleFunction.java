package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;

/**
 * A function producing one datum from one datum.
 */
public interface MqlSingleFunction {

    MqlDatum apply(MqlDatum datum);
}
