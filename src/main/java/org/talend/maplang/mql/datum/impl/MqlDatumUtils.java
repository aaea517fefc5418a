package org.talend.maplang.mql.datum.impl;

import java.util.stream.Stream;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.StreamInfo;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

/**
 * Utility class for mqlDatum.
 */
public class MqlDatumUtils {

    /**
     * Called internally to apply the provided <code>StreamInfo</code> object to the stream of MQL datum items.
     * 
     * @param stream current stream
     * @param streamInfo stream info
     * @param parentDatum parent MQL datum
     * @param path path being processed
     * @param alias alias being processed
     * @param context datum context
     * @return modified stream
     */
    public static Stream<MqlDatum> finalizeStream(
            Stream<?> stream, StreamInfo streamInfo, MqlDatum parentDatum, String path, String alias,
            DatumContext context) throws MqlDatumException {

        // The schema is optional. Without it there is no item schema, and the alias is used as
        // given.
        MqlSchema mqlSchema = streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema() : null;
        // The alias step below casts to ArrayMqlSchema whenever an item schema exists. It
        // therefore assumes only array schemas have one.
        MqlSchema itemSchema = mqlSchema != null ? mqlSchema.getItemSchema() : null;

        // Update the alias in case it has not been provided
        String theAlias = itemSchema != null ? MqlSchemaUtils.getImplicitAliasForArrayItem(
                path, alias, (ArrayMqlSchema) mqlSchema) : alias;

        // Lazy: each value becomes an in-stream SingleMqlDatum only when consumed. All items share
        // the same parent, alias, full path and item schema.
        return stream.map((value) -> {
            return new SingleMqlDatum(context, parentDatum, value, theAlias, streamInfo.getFullPath(), itemSchema)
                    .setInStream(true);
        });
    }

    /**
     * Called internally to create a MqlDatum for the specified value in the specified stream, which has
     * been created internally.
     * 
     * @param value value of created MqlDatum item
     * @param streamInfo streamInfo
     * @param parentDatum parent MQL datum
     * @param path path being processed
     * @param alias being processed
     * @param context datum context
     * @return datum item in stream
     */
    public static MqlDatum prepareDatumForStream(Object value, StreamInfo streamInfo, MqlDatum parentDatum,
            String path, String alias, DatumContext context) {

        // Same derivation as finalizeStream for a single value. Keep the two in step so single
        // items and streamed items get the same alias and schema.
        MqlSchema mqlSchema = streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema() : null;
        MqlSchema itemSchema = mqlSchema != null ? mqlSchema.getItemSchema() : null;

        // Update the alias in case it has not been provided
        String theAlias = itemSchema != null ? MqlSchemaUtils.getImplicitAliasForArrayItem(
                path, alias, (ArrayMqlSchema) mqlSchema) : alias;

        return new SingleMqlDatum(context, parentDatum, value, theAlias, streamInfo.getFullPath(), itemSchema)
                .setInStream(true);
    }

    /**
     * Return true if this datum is a dummy datum.
     * 
     * @param datum MQL datum to test
     * @return true if this datum is a dummy datum
     */
    public static boolean isDummyDatum(MqlDatum datum) {
        return datum instanceof DummyDatum;
    }

    /**
     * Return true if specified datum has "known" data, i.e. which represents a valid data according to MQL
     * definition. I.e. not missing, not dummy.
     * 
     * @param datum mql datum to test
     * @return true if specified datum has "known" data
     */
    public static boolean isDefinedDatum(MqlDatum datum) {
        // Checks the value as well as the type, so a plain datum holding a missing value is not
        // defined either. A null datum throws NullPointerException.
        return !isDummyDatum(datum) && !MissingDatum.isMissingDatum(datum)
                && !MissingDatum.isMissingValue(datum.getValue());
    }
}
