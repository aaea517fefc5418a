/*
 * Models an array schema with an item schema, which can also stand for a map when it is flagged as
 * holding map entries. In map mode each item must satisfy MqlSchemaUtils.isMapEntry. This is
 * checked both when the item schema is set and when the flag is switched on, and the value schema
 * is then read from the entry. setMapEntryValueSchema builds the entry item from a value schema in
 * one step. Printing shows ARRAY followed by the item, or MAP followed by its key and value
 * entries, each nested one level deeper.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayMqlSchema extends AbstractMqlSchema {

    /**
     * When true, the array acts as a map and each item is a key/value entry record.
     */
    private boolean mapEntries;

    private MqlSchema itemSchema;

    public ArrayMqlSchema() {
        super(MqlSchema.SchemaType.ARRAY);
    }

    /**
     * Returns this so calls can be chained. In map mode, a type that is not a map entry is
     * rejected with MqlSchemaException.
     */
    public ArrayMqlSchema setItemSchema(MqlSchema type) {
        this.itemSchema = type;
        if (mapEntries) {
            if (!MqlSchemaUtils.isMapEntry(type)) {
                throw new MqlSchemaException(
                        Messages.getMessage("MqlSchema.invalidMapEntry", type));
            }
        }
        return this;
    }

    public boolean hasItemSchema() {
        return itemSchema != null;
    }

    @Override
    public MqlSchema getItemSchema() {
        return itemSchema;
    }

    public boolean isMapEntries() {
        return mapEntries;
    }

    /**
     * Checks the current item schema when map mode is switched on; with no item schema yet,
     * setItemSchema does the check later.
     */
    public void setMapEntries(boolean mapEntries) {
        this.mapEntries = mapEntries;
        if (mapEntries && itemSchema != null && !MqlSchemaUtils.isMapEntry(itemSchema)) {
            throw new MqlSchemaException(
                    Messages.getMessage("MqlSchema.invalidMapEntry", itemSchema));
        }
    }

    /**
     * Switches to map mode and builds the entry item from the value schema. It throws if an item
     * schema is already present, so it suits a fresh array only.
     */
    public void setMapEntryValueSchema(MqlSchema valueSchema) {
        this.mapEntries = true;
        if (itemSchema == null) {
            itemSchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
        } else {
            throw new MqlSchemaException(
                    Messages.getMessage("ArrayMqlSchema.mapConversionError"));
        }
    }

    @Override
    public MqlSchema getValueSchema() {
        // In map mode the value schema is taken from the entry item; otherwise the base class
        // throws, as for any non-map schema.
        if (mapEntries) {
            return MqlSchemaUtils.getValueSchema(itemSchema);
        } else {
            return super.getValueSchema();
        }
    }

    @Override
    public MqlSchema copy() {
        ArrayMqlSchema copy = new ArrayMqlSchema();
        copy.setSchema(getInternalSchema());
        // The item is copied with copy() while the attached native object is shared by reference;
        // the item is set before the flag so that setMapEntries checks the copied item.
        copy.setItemSchema(itemSchema.copy());
        copy.setMapEntries(mapEntries);
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((itemSchema == null) ? 0 : itemSchema.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (mapEntries ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals already covers the null, class and schema type checks.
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
    protected void print(StringBuilder buf, int depth, boolean printFullPath) {
        indent(buf, depth);
        if (mapEntries) {
            buf.append("MAP");
            printFullPath(buf, printFullPath);
            newLine(buf);
            // The cast requires the entry item in map mode to be a RecordMqlSchema with key and
            // value fields.
            RecordMqlSchema mapEntrySchema = (RecordMqlSchema) itemSchema;
            printMapEntry(mapEntrySchema, "key", buf, depth + 1, printFullPath);
            printMapEntry(mapEntrySchema, "value", buf, depth + 1, printFullPath);
        } else {
            buf.append("ARRAY");
            printFullPath(buf, printFullPath);
            newLine(buf);
            ((AbstractMqlSchema) itemSchema).print(buf, depth + 1, printFullPath);
        }
    }

    /**
     * Writes an ENTRY header with the field name and, if asked, that field schema's path, then
     * prints the field schema one level deeper; for example, at depth 1 the header gets three
     * spaces and the nested type gets six.
     */
    protected void printMapEntry(RecordMqlSchema mapEntrySchema, String entry, StringBuilder buf, int depth,
            boolean printFullPath) {
        MqlSchema schema = mapEntrySchema.getField(entry).getSchema();
        indent(buf, depth);
        buf.append("ENTRY");
        space(buf);
        buf.append(entry);
        printFullPath(buf, schema, printFullPath);
        newLine(buf);
        ((AbstractMqlSchema) schema).print(buf, depth + 1, printFullPath);
    }

}
