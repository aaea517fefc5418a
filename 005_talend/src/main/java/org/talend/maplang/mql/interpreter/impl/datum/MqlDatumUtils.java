/*
 * Turns raw stream values into datums with schema-derived aliases, and tests whether a datum is a
 * placeholder or actually holds a value.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.function.Function;
import java.util.stream.Stream;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.datum.StreamInfo;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class MqlDatumUtils {

    /**
     * The item schema comes from the stream info's schema when it has one. When an item schema
     * exists, the schema is cast to ArrayMqlSchema and the alias comes from
     * MqlUtils.getImplicitAliasForArrayItem; otherwise the given alias is used. Each value becomes
     * a SingleMqlDatum marked as in-stream, and the full path is read from streamInfo only when
     * each item is mapped.
     */
    public static Stream<MqlDatum> finalizeStream(Stream<?> stream, final StreamInfo streamInfo, final MqlDatum parentDatum,
            String path, final String alias, final MqlInterpreterContext context) throws MqlDatumException {
        final MqlSchema mqlSchema = streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema() : null;
        final MqlSchema itemSchema = mqlSchema != null ? mqlSchema.getItemSchema() : null;
        final String theAlias = itemSchema != null ? MqlUtils.getImplicitAliasForArrayItem(path, alias,
                (ArrayMqlSchema) mqlSchema) : alias;
        return stream.map(new Function<Object, MqlDatum>() {
            @Override
            public MqlDatum apply(Object value) {
                return new SingleMqlDatum(context, parentDatum, value, theAlias, streamInfo.getFullPath(), itemSchema)
                        .setInStream(true);
            }
        });
    }

    public static boolean isDummyDatum(MqlDatum datum) {
        return datum instanceof DummyDatum;
    }

    /**
     * True only for a datum that is neither a DummyDatum nor a missing datum and whose value is
     * not the missing marker; getValue is called only after the first two checks pass.
     */
    public static boolean isDefinedDatum(MqlDatum datum) {
        return !isDummyDatum(datum) && !MissingDatum.isMissingDatum(datum) && !MissingDatum.isMissingValue(datum.getValue());
    }
}
