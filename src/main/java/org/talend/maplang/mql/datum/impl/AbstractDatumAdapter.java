/*
 * Base for datum adapters that read values out of host objects for the MQL layer. It decides which
 * schemas are flat enough to support, turns map objects into array datums through the configured
 * builder, and walks fast-index paths through nested records and arrays. Subclasses supply the map
 * entry list, the schema finalizing step, and record field and array item access by position. The
 * stored context provides schema name settings, the datum builder and the expression value
 * factory.
 */
package org.talend.maplang.mql.datum.impl;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.FastIndexes;
import org.talend.maplang.mql.datum.FastPath;
import org.talend.maplang.mql.datum.Messages;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.MqlDatumBuilder;
import org.talend.maplang.mql.datum.MqlDatumException;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaNamesConfig;
import org.talend.maplang.mql.schema.impl.ArrayMqlSchema;
import org.talend.maplang.mql.schema.impl.ChoiceMqlSchema;
import org.talend.maplang.mql.schema.impl.MqlSchemaAlternative;
import org.talend.maplang.mql.schema.impl.MqlSchemaUtils;

public abstract class AbstractDatumAdapter implements DatumAdapter {

    private DatumContext context;

    protected AbstractDatumAdapter(DatumContext context) {
        this.context = context;
    }

    protected DatumContext getContext() {
        return this.context;
    }

    protected SchemaNamesConfig getSchemaNamesConfig() {
        return this.context.getSchemaNamesConfig();
    }

    /**
     * A choice counts only when every alternative is itself supported, checked recursively, so a
     * choice between a primitive and a record fails.
     */
    protected boolean isSupportedSchema(MqlSchema mqlSchema) {
        MqlSchema.SchemaType schemaType = mqlSchema.getSchemaType();
        return schemaType.isPrimitive() || schemaType.isEnum() ||
                (schemaType.isChoice() && isSupportedChoiceMqlSchema((ChoiceMqlSchema) mqlSchema));
    }

    /**
     * A choice with no alternatives returns true, since the loop never runs.
     */
    protected boolean isSupportedChoiceMqlSchema(ChoiceMqlSchema choiceMqlSchema) {
        for (MqlSchema altSchema : choiceMqlSchema.getChoiceTypes()) {
            if (!isSupportedSchema(altSchema)) { return false; }
        }
        return true;
    }

    protected abstract List<?> getMapEntriesAsList(Object map) throws MqlDatumException;

    protected abstract void finalizeMapEntriesSchema(ArrayMqlSchema mapEntriesSchema);

    /**
     * The entries are fetched before the schema is finalized, and the schema is finalized before
     * the array builder is created from it. This way both the builder and each item datum see the
     * completed item schema.
     */
    @Override
    public Object getMapEntries(Object map, ArrayMqlSchema mapEntriesSchema) {
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        List<?> mapEntries = getMapEntriesAsList(map);
        finalizeMapEntriesSchema(mapEntriesSchema);
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = datumBuilder.getArrayDatumBuilder(mapEntriesSchema, context);
        for (Object mapEntry : mapEntries) {
            MqlDatum item = datumBuilder.newSingleDatum(mapEntry, mapEntriesSchema.getItemSchema(), context);
            arrayDatumBuilder.addItem(item);
        }
        return arrayDatumBuilder.build().getValue();
    }

    protected ExprValue newExprValue(Object value) {
        return this.context.getMqlExprValueFactory().create(value);
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName) throws MqlDatumException {
        throw new UnsupportedOperationException(); // leave the overrides to impl specific classes
    }

    /**
     * A null datum yields MissingDatum.VALUE without walking the path; otherwise the walk starts
     * at position 0 of the fast indexes.
     */
    @Override
    public Object getValue(Object datum, FastIndexes fastIndexes) {
        if (datum == null) return MissingDatum.VALUE; // null datum means missing datum
        return getValue(datum, 0, fastIndexes);
    }

    /**
     * The value at position index of fastIndexes picks a field or item at this level. A container
     * with more indexes left is descended into, while a non-container with indexes still left
     * gives FastPath.ERROR. For example, indexes [2, 0] on a record whose field 2 is an array
     * return item 0 of that array; if field 2 is a plain value, the result is ERROR.
     */
    protected Object getValue(Object datum, int index, FastIndexes fastIndexes) {
        int fastIndex = fastIndexes.getIndex(index);
        Object value = getValue(datum, fastIndex);
        if (isContainer(value)) {
            if (index < fastIndexes.getSize() - 1) {
                value = getValue(value, index + 1, fastIndexes);
            }
        } else {
            if (index < fastIndexes.getSize() - 1) { return FastPath.ERROR; }
        }
        return value;
    }

    protected boolean isContainer(Object value) {
        return isRecord(value) || isArray(value) || isMap(value);
    }

    /**
     * Maps cannot be addressed by position, so they give FastPath.ERROR, and a non-container is
     * returned unchanged whatever the index.
     */
    protected Object getValue(Object datum, int fastIndex) {
        if (isRecord(datum)) { return getRecordFieldValue(datum, fastIndex); }
        if (isArray(datum)) { return getArrayItem(datum, fastIndex); }
        if (isMap(datum)) { return FastPath.ERROR; }
        return datum;
    }

    /**
     * The valid range is 0 to size minus 1, so with size 3 both -1 and 3 are rejected.
     */
    protected boolean invalidFastIndex(int index, int size) {
        return index < 0 || index >= size;
    }

    protected Object getRecordFieldValue(Object record, int fieldIndex) {
        throw new MqlDatumException("Must be implemented in subclass");
    }

    protected Object getArrayItem(Object array, int itemIndex) {
        throw new MqlDatumException("Must be implemented in subclass");
    }

    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    /**
     * The expand flag goes to MqlSchemaUtils.unref unchanged; the one-argument form passes false.
     */
    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }

    /**
     * A value is rejected only when it has no expression type and is also not an array, record or
     * map; the message names the Java class of its underlying value.
     */
    protected void checkUnsupportedMqlExprValueType(MqlExprValue mqlExprValue) {
        ExprValueType valueType = mqlExprValue.getType();
        if (valueType == null && !mqlExprValue.isArray() && !mqlExprValue.isRecord() && !mqlExprValue.isMap()) {
            throw new MqlDatumException(Messages.getMessage("MqlSchema.unsupportedValueType",
                    mqlExprValue.getValue().getClass().getName()));
        }
    }

    /**
     * Always throws, building a message from the value's text and the schema type of each
     * alternative joined by ", ". The first flag keeps the separator off the front of the list.
     */
    protected void throwCannotAdaptValue(ExprValue exprValue, ChoiceMqlSchema choiceMqlSchema) {
        String value = exprValue.toString();
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (MqlSchemaAlternative alternative : choiceMqlSchema.getAlternatives()) {
            if (!first) {
                buf.append(", ");
            }
            buf.append(alternative.getSchema().getSchemaType());
            first = false;
        }
        throw new MqlDatumException(Messages.getMessage("MqlSchema.cannotAdaptValue", value, buf.toString()));
    }
}
