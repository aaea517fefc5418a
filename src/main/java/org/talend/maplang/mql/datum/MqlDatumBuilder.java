/*
 * Creates MQL datums: single values directly, and records, arrays or maps through builders that
 * collect fields or items and then produce one datum. Builder methods return the builder so calls
 * can be chained, with build called last. Both the array getter and the map getter fall back to
 * the deprecated combined getter, so an implementation that provides only that one serves both.
 */
package org.talend.maplang.mql.datum;

import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.RecordMqlSchema;

public interface MqlDatumBuilder {

    public static interface RecordDatumBuilder {

        public RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField fieldSchema);

        /**
         * The default ignores the aliased flag, so a builder that does not override it treats
         * aliased and plain fields alike.
         */
        public default RecordDatumBuilder addField(String name, MqlDatum value, MqlSchemaField fieldSchema, boolean aliased) {
            return addField(name, value, fieldSchema);
        }

        public MqlDatum build();
        /**
         * The default drops the parent and builds as if none had been given.
         */
        public default MqlDatum build(MqlDatum parent) {
            return build();
        }
    }

    public static interface ArrayMapDatumBuilder {

        public ArrayMapDatumBuilder addItem(MqlDatum value);

        /**
         * The default ignores the path and adds the item as addItem(value) would.
         */
        public default ArrayMapDatumBuilder addItem(MqlDatum value, String path) {
            return addItem(value);
        }

        /**
         * Replacing an item by index is optional; the default throws
         * UnsupportedOperationException.
         */
        public default ArrayMapDatumBuilder setItem(int index, MqlDatum value) {
            throw new UnsupportedOperationException();
        }

        public ArrayMapDatumBuilder addAllItems(MqlDatum items);

        /**
         * The default ignores the path, just as addItem does.
         */
        public default ArrayMapDatumBuilder addAllItems(MqlDatum items, String path) {
            return addAllItems(items);
        }

        public MqlDatum build();
    }

    /**
     * Create a datum from a single value
     */
    public MqlDatum newSingleDatum(Object value, MqlSchema schema, DatumContext datumContext);

    /**
     * Create a {@link RecordDatumBuilder}
     */
    public RecordDatumBuilder getRecordDatumBuilder(RecordMqlSchema recordSchema, DatumContext datumContext);

    /**
     * Create a {@link ArrayMapDatumBuilder} of array
     *
     * @deprecated use either {@link #getArrayDatumBuilder(ArrayMqlSchema, DatumContext)} or
     *             {@link #getMapDatumBuilder(ArrayMqlSchema, DatumContext)}
     */
    @Deprecated
    public ArrayMapDatumBuilder getArrayMapDatumBuilder(ArrayMqlSchema arraySchema, DatumContext datumContext);

    /**
     * Create a {@link ArrayMapDatumBuilder} of array
     */
    public default ArrayMapDatumBuilder getArrayDatumBuilder(ArrayMqlSchema arraySchema, DatumContext datumContext) {
        return getArrayMapDatumBuilder(arraySchema, datumContext);
    }

    /**
     * Create a {@link ArrayMapDatumBuilder} of map
     */
    public default ArrayMapDatumBuilder getMapDatumBuilder(ArrayMqlSchema arraySchema, DatumContext datumContext) {
        return getArrayMapDatumBuilder(arraySchema, datumContext);
    }
}
