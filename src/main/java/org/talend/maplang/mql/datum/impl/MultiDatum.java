package org.talend.maplang.mql.datum.impl;

import org.talend.maplang.mql.datum.MqlDatum;

/**
 * Datum made of one main datum plus zero or more extra datums. Extra datums are addressed by index
 * from 0 to getExtraDatumSize() - 1.
 */
public interface MultiDatum extends MqlDatum {

    /**
     * The MQL datum without additional datum
     */
    MqlDatum getMainDatum();

    /**
     * Return true if has extra MQL datum
     * 
     * @return true if has extra MQL datum
     */
    boolean hasExtraDatum();

    /**
     * Return the number of extra datum objects
     * 
     * @return the number of extra datum objects
     */
    int getExtraDatumSize();

    /**
     * Return extra MQL datum at requested index
     * 
     * @param index requested index
     * @return the extra datum at requested index
     */
    MqlDatum getExtraDatum(int index);
}
