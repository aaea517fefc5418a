/*
 * Reads values out of an underlying datum representation, and leaves record, array and map access
 * to subclasses. Fast-path lookup walks a list of precomputed indexes. It starts at position 0 and
 * goes one container level deeper per index, sending each step to getRecordFieldValue or
 * getArrayItem, which subclasses must override. Map entries become an array datum in three steps:
 * the subclass returns them as a list, the entries schema is completed if needed, and each entry
 * goes through the context's datum builder. The schema checks accept primitives, enums, and
 * choices whose alternatives all pass.
 */
package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.List;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.FastIndexes;
import org.talend.maplang.mql.interpreter.datum.FastPath;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.datum.MqlDatumException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractDatumAdapter implements DatumAdapter {
    /**
     * Shared interpreter context; it supplies the datum builder for map entries and the
     * expression-value factory.
     */
    protected MqlInterpreterContext context;

    protected AbstractDatumAdapter(MqlInterpreterContext context) {
        this.context = context;
    }

    /**
     * Primitive and enum schemas pass directly. A choice passes only if every alternative passes
     * this same test, so nested choices recurse. Any other schema type returns false.
     */
    protected boolean isSupportedSchema(MqlSchema mqlSchema) {
        MqlSchema.SchemaType schemaType = mqlSchema.getSchemaType();
        // && binds tighter than ||, so the cast to ChoiceMqlSchema only happens after isChoice()
        // has returned true.
        return schemaType.isPrimitive() || schemaType.isEnum()
                || schemaType.isChoice() && isSupportedChoiceMqlSchema((ChoiceMqlSchema) mqlSchema);
    }

    protected boolean isSupportedChoiceMqlSchema(ChoiceMqlSchema choiceMqlSchema) {
        // A choice with no alternatives passes this loop and returns true.
        for (MqlSchema altSchema : choiceMqlSchema.getChoiceTypes()) {
            if (!isSupportedSchema(altSchema)) {
                return false;
            }
        }
        return true;
    }

    protected abstract List<?> getMapEntriesAsList(Object map) throws MqlDatumException;

    /**
     * The subclass builds a custom schema only when no Avro Schema is attached; an attached Avro
     * schema is left as is.
     */
    protected void finalizeMapEntriesSchema(ArrayMqlSchema mapEntriesSchema) {
        Schema schema = mapEntriesSchema.getSchema(Schema.class);
        if (schema == null) {
            buildMapEntriesCustomSchema(mapEntriesSchema);
        }
    }

    protected abstract void buildMapEntriesCustomSchema(ArrayMqlSchema mapEntriesSchema);

    @Override
    public Object getMapEntries(Object map, ArrayMqlSchema mapEntriesSchema) {
        // The entries are read first. The schema is then finalized before the array builder is
        // created, so the builder and every item datum use the same completed item schema.
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        List<?> mapEntries = getMapEntriesAsList(map);
        finalizeMapEntriesSchema(mapEntriesSchema);
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = datumBuilder.getArrayMapDatumBuilder(mapEntriesSchema,
                context);
        for (Object mapEntry : mapEntries) {
            MqlDatum item = datumBuilder.newSingleDatum(mapEntry, mapEntriesSchema.getItemSchema(), context);
            arrayDatumBuilder.addItem(item);
        }
        // Returns the built array datum's raw value, not the datum itself.
        return arrayDatumBuilder.build().getValue();
    }

    protected ExprValue newExprValue(Object value) {
        return context.getMqlExprValueFactory().create(value);
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName) throws MqlDatumException {
        // Lookup of a record field by name is not supported at this level and throws
        // UnsupportedOperationException unless a subclass overrides it.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue(Object datum, FastIndexes fastIndexes) {
        return getValue(datum, 0, fastIndexes);
    }

    /**
     * Example with indexes [2, 0] on a record: field 2 is read. If it is an array, its item 0 is
     * returned; if it is a scalar while an index remains, FastPath.ERROR is returned. After the
     * last index the value is returned even when it is a container.
     */
    protected Object getValue(Object datum, int index, FastIndexes fastIndexes) {
        int fastIndex = fastIndexes.getIndex(index);
        Object value = getValue(datum, fastIndex);
        if (isContainer(value)) {
            if (index < fastIndexes.getSize() - 1) {
                value = getValue(value, index + 1, fastIndexes);
            }
        } else if (index < fastIndexes.getSize() - 1) {
            return FastPath.ERROR;
        }
        return value;
    }

    protected boolean isContainer(Object value) {
        return isRecord(value) || isArray(value) || isMap(value);
    }

    /**
     * Records are indexed by field position and arrays by item position. Maps have no positional
     * index, so they yield FastPath.ERROR. Any other value is returned unchanged, and the index is
     * ignored.
     */
    protected Object getValue(Object datum, int fastIndex) {
        if (isRecord(datum)) {
            return getRecordFieldValue(datum, fastIndex);
        }
        if (isArray(datum)) {
            return getArrayItem(datum, fastIndex);
        }
        if (isMap(datum)) {
            return FastPath.ERROR;
        }
        return datum;
    }

    /**
     * True when the index lies outside [0, size); for example, size 3 rejects -1 and 3.
     */
    protected boolean invalidFastIndex(int index, int size) {
        return index < 0 || index >= size;
    }

    /**
     * The default throws; subclasses that support fast paths must override this and getArrayItem.
     */
    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        throw new MqlDatumException("Must be implemented in subclass");
    }

    protected Object getArrayItem(Object array, int itemIndex) {
        throw new MqlDatumException("Must be implemented in subclass");
    }
}
