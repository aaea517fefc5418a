/*
 * Turns a raw stream of values into a stream of in-stream SingleMqlDatum items. The parent, alias
 * and item schema are worked out once from the StreamInfo and shared by all items.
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

    public static Stream<MqlDatum> finalizeStream(final Stream<?> stream, final StreamInfo streamInfo, final MqlDatum parentDatum, final String path, final String alias, final MqlInterpreterContext context) throws MqlDatumException {
        // Without a schema in the StreamInfo, or without an item schema, the requested alias is
        // used unchanged, and it may be null.
        final MqlSchema mqlSchema = streamInfo.hasMqlSchema() ? streamInfo.getMqlSchema() : null;
        final MqlSchema itemSchema = mqlSchema != null ? mqlSchema.getItemSchema() : null;
        // An item schema implies the outer schema is an ArrayMqlSchema, and the implicit item
        // alias is derived from the path and the requested alias.
        final String theAlias = itemSchema != null ? MqlUtils.getImplicitAliasForArrayItem(path, alias, (ArrayMqlSchema) mqlSchema) : alias;
        return stream.map(new Function<Object, MqlDatum>() {

            @Override
            public MqlDatum apply(final Object value) {
                // The full path is read from streamInfo inside apply, so each item takes the value
                // present when the stream is consumed, not when it was built.
                return new SingleMqlDatum(context, parentDatum, value, theAlias, streamInfo.getFullPath(), itemSchema).setInStream(true);
            }
        });
    }
}
