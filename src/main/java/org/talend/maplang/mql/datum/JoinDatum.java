/*
 * A multi-datum from a join that exposes the joined datum when there is one.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.mql.datum.impl.MultiDatum;

public interface JoinDatum extends MultiDatum {

    public boolean hasJoinedDatum();
    public MqlDatum getJoinedDatum();
}
