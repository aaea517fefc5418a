package org.talend.maplang.mql.interpreter.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlStreamDatum;

/**
 * A function consuming a stream of datums.
 */
public interface MqlStreamFunction {

    MqlDatum apply(MqlStreamDatum mqlStreamDatum);
}
