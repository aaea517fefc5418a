package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * MQL function merging the results of all its children into a single array or map.
 */
public abstract class AbstractUnionAllFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * Whether to concatenate each child result or unionize them (merge maps).
     */
    private boolean mapEntries;

    /**
     * Set whether to concatenate each child result or unionize them (merge maps).
     *
     * @param mapEntries whether to concatenate each child result or unionize them (merge maps).
     */
    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
    }

    /**
     * Check whether to concatenate each child result or unionize them (merge maps).
     *
     * @return whether to concatenate each child result or unionize them (merge maps).
     */
    public boolean isMapEntries() {
        return mapEntries;
    }

    /**
     * Get the data name the union refers to.
     * 
     * @return the data name the union refers to.
     */
    public abstract String getUnionName();

    /**
     * Execute the union function on runtime data from an input context.
     *
     * @param input runtime data source.
     * @return runtime data.
     */
    @Override
    public MqlDatum apply(MqlDatum input) {
        // Cancellation is checked once here, not between children.
        checkCanceled();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = getArrayMapDatumBuilder();

        // append each child data to merged array
        for (int i = 0; i < getChildrenSize(); i++) {
            MqlSingleFunction child = getChildAsSingleFunction(i);
            MqlDatum result = child.apply(input);
            // Array and map results are flattened into the merged result, and any other datum
            // becomes one item. For example, child results [1,2] and 3 give [1,2,3].
            if (result.isArray() || result.isMap()) {
                arrayBuilder.addAllItems(result);
            } else {
                arrayBuilder.addItem(result);
            }
        }

        return arrayBuilder.build();
    }

    /**
     * Build array or map builder depending on map entries member value.
     *
     * @return array or map builder depending on map entries member value.
     */
    protected MqlDatumBuilder.ArrayMapDatumBuilder getArrayMapDatumBuilder() {
        // Both builders use the output array schema; mapEntries only selects map versus array
        // construction.
        return mapEntries
                ? getMqlDatumBuilder().getMapDatumBuilder(getOutputArrayMqlSchema(), getContext())
                : getMqlDatumBuilder().getArrayDatumBuilder(getOutputArrayMqlSchema(), getContext());
    }

    /**
     * Enrich a copy of this function with this instance data.
     *
     * @param copy MQL function copy.
     */
    protected void finalizeUnionAllFunctionCopy(AbstractUnionAllFunction copy) {
        // Subclass copies must call this, or the copy falls back to mapEntries false.
        copy.setMapEntries(mapEntries);
    }

}
