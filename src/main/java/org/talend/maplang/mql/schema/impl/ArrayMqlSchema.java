/*
 * Schema for arrays, which can also stand for a map. With the mapEntries flag set, the items must
 * be map-entry records, and the schema prints itself as MAP and answers getValueSchema from the
 * entry's value. The entry rule is checked whenever either the item schema or the flag is set, so
 * both orders of setup end in the same check.
 */
package org.talend.maplang.mql.schema.impl;

import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaException;

public class ArrayMqlSchema extends AbstractMqlSchema {

    /**
     * When true this array represents a map, and the item schema must then be a map entry.
     */
    private boolean mapEntries;

    private MqlSchema itemSchema;

    public ArrayMqlSchema() {
        super(SchemaType.ARRAY);
    }

    public ArrayMqlSchema(String name) {
        super(SchemaType.ARRAY);
        setName(name);
    }

    public ArrayMqlSchema setItemSchema(MqlSchema itemSchema) {
        this.itemSchema = itemSchema;

        // Validation applies only once the map flag is on; in plain-array mode any item schema,
        // including null, is accepted.
        if (mapEntries && !MqlSchemaUtils.isMapEntry(itemSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", itemSchema)); //$NON-NLS-1$
        }
        return this;
    }
    
    public boolean hasItemSchema() {
        return this.itemSchema != null;
    }

    @Override
    public MqlSchema getItemSchema() {
        return itemSchema;
    }

    public boolean isMapEntries() {
        return mapEntries;
    }

    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;

        if (mapEntries && itemSchema != null && !MqlSchemaUtils.isMapEntry(itemSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", itemSchema)); //$NON-NLS-1$
        }
    }

    /**
     * Turns an array with no item schema into a map whose entries are built from the given value
     * schema; it throws if an item schema is already set rather than replacing it.
     */
    public void setMapEntryValueSchema(MqlSchema valueSchema) {
        mapEntries = true;
        if (itemSchema == null) {
            itemSchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
        } else {
            throw new MqlSchemaException(Messages.getMessage("ArrayMqlSchema.mapConversionError")); //$NON-NLS-1$
        }
    }

    @Override
    public MqlSchema getValueSchema() {
        // For a map, the value schema comes from the entry record; a plain array falls back to the
        // throwing default.
        if (mapEntries) {
            return MqlSchemaUtils.getValueSchema(itemSchema);
        }
        return super.getValueSchema();
    }

    @Override
    public MqlSchema copy() {
        ArrayMqlSchema copy = new ArrayMqlSchema();

        // The wrapped framework schema is passed by the same reference; only the item schema is
        // copied through its copy method.
        copy.setSchema(getInternalSchema());
        // The item schema is set before the flag, so this call skips the entry check;
        // setMapEntries below then runs it once with both values in place.
        copy.setItemSchema(this.itemSchema != null ? this.itemSchema.copy() : null);
        copy.setMapEntries(mapEntries);
        copyIdAndName(copy);
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((itemSchema == null) ? 0 : itemSchema.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mapEntries ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ArrayMqlSchema other = (ArrayMqlSchema) obj;
        if (itemSchema == null) {
            if (other.itemSchema != null)
                return false;
        } else if (!itemSchema.equals(other.itemSchema))
            return false;
        if (mapEntries != other.mapEntries)
            return false;
        return true;
    }

    @Override
    protected void print(PrintBuffer buf, int indent) {

        buf.indent(indent);
        if (mapEntries) {
            buf.append("MAP"); //$NON-NLS-1$
            printIdAndName(buf);
            printFullPath(buf);
            buf.newLine();

            // A map prints one ENTRY block each for the key and value fields of the entry record,
            // instead of printing the record itself.
            RecordMqlSchema mapEntrySchema = (RecordMqlSchema) itemSchema;

            printMapEntry(mapEntrySchema, "key", buf, indent + 1); //$NON-NLS-1$
            printMapEntry(mapEntrySchema, "value", buf, indent + 1); //$NON-NLS-1$
        } else {
            buf.append("ARRAY"); //$NON-NLS-1$
            printIdAndName(buf);
            printFullPath(buf);
            buf.newLine();

            ((AbstractMqlSchema) itemSchema).print(buf, indent + 1);
        }
    }

    protected void printMapEntry(RecordMqlSchema mapEntrySchema, String entry, PrintBuffer buf, int indentLevel) {
        MqlSchema schema = mapEntrySchema.getField(entry).getSchema();
        buf.indent(indentLevel);
        buf.append("ENTRY"); //$NON-NLS-1$
        buf.space();
        buf.append(entry);
        printFullPath(buf, schema);
        buf.newLine();

        ((AbstractMqlSchema) schema).print(buf, indentLevel + 1);
    }
}
