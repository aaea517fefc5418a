package org.talend.maplang.mql.schema.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaContext;

/**
 * A RecordMqlSchema is a MqlSchema that defines an object made of an ordered list of fields. A record may optionally
 * have a name.
 * 
 */
public class RecordMqlSchema extends AbstractMqlSchema {

    /**
     * The list order defines field positions. addField is the only writer, so this list, fieldMap
     * and each field's position stay in step.
     */
    private List<MqlSchemaField> fields = new ArrayList<>();

    /**
     * Keyed by field name. When two fields share a name, the later one wins here, while the list
     * keeps both.
     */
    private Map<String, MqlSchemaField> fieldMap = new HashMap<>();
    
    /**
     * When set, name lookups, both hasField methods and copy throw MqlSchemaException instead of
     * answering.
     */
    private boolean recursiveRecord;

    /**
     * Creates a RecordMqlSchema.
     */
    public RecordMqlSchema() {
        this(null, null);
    }

    /**
     * Creates a RecordMqlSchema with a name.
     * 
     * @param name the name.
     */
    public RecordMqlSchema(String name) {
        this(name, null);
    }

    public RecordMqlSchema(SchemaContext context) {
        this(null, context);
    }

    public RecordMqlSchema(String name, SchemaContext context) {
        super(context, SchemaType.RECORD);
        setName(name);
    }
    
    public boolean isRecursiveRecord() {
		return recursiveRecord;
	}

    public void setRecursiveRecord(boolean recursiveRecord) {
    	this.recursiveRecord = recursiveRecord;
    }

    /**
     * Adds a field to this RecordMqlSchema
     * 
     * @param field the field to add
     */
    public void addField(MqlSchemaField field) {
        // The position is taken before the add, so the first field gets 0 and getField(int) and
        // getFieldIndex agree with list order.
        field.setPosition(fields.size());
        fields.add(field);
        fieldMap.put(field.getName(), field);
    }

    /**
     * Adds a field to this RecordMqlSchema
     * 
     * @param name this field's name
     * @param schema this field's schema
     */
    public void addField(String name, MqlSchema schema) {
        addField(name, null, schema);
    }

    /**
     * Adds a field to this RecordMqlSchema
     * 
     * @param name this field's name
     * @param originalName this field's original name
     * @param schema this field's schema
     */
    public void addField(String name, String originalName, MqlSchema schema) {
        addField(name, originalName, schema, false);
    }

    /**
     * Adds a field to this RecordMqlSchema
     * 
     * @param name this field's name
     * @param schema this field's schema
     * @param optional indicates if this field is optional
     */
    public void addField(String name, MqlSchema schema, boolean optional) {
        addField(name, null, schema, optional);
    }

    /**
     * Adds a field to this RecordMqlSchema
     * 
     * @param name this field's name
     * @param originalName this field's original name
     * @param schema this field's schema
     * @param optional indicates if this field is optional
     */
    public void addField(String name, String originalName, MqlSchema schema, boolean optional) {
        MqlSchemaField field = new MqlSchemaField(name, originalName, schema);
        field.setOptional(optional);
        addField(field);
    }
    
    private void checkRecursion() {
    	if (recursiveRecord) {
    		throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupportedRecursiveSchema"));
    	}
    }

    /**
     * Returns the list of the fields of this RecordMqlSchema.
     * 
     * @return the fields as a {@link List} instance.
     */
    @Override
    public List<MqlSchemaField> getFields() {
        // Read-only view, so callers cannot add fields past addField and leave fieldMap or
        // positions out of step.
        return Collections.unmodifiableList(fields);
    }

    /**
     * Returns the number of fields of this Record Schema.
     * 
     * @return the number of fields
     */
    public int getNbrOfFields() {
        return fields.size();
    }

    /**
     * Returns the index of the field given its name.
     * 
     * @param name the field's name
     * @return the field's index or -1 if it does not exist
     */
    public int getFieldIndex(String name) {
        MqlSchemaField field = getField(name);
        return field != null ? field.getPosition() : -1;
    }

    /**
     * Returns the field given its index.
     * 
     * @param index the field's index
     * @return the field
     */
    public MqlSchemaField getField(int index) {
        return fields.get(index);
    }

    /**
     * @see org.talend.maplang.mql.schema.MqlSchema#getField(java.lang.String)
     */
    @Override
    public MqlSchemaField getField(String name) {
    	// Lookup order is exact name, then original name, then the internal schema through the
    	// context's provider. The first hit wins.
    	checkRecursion();
    	MqlSchemaField field = fieldMap.get(name);
    	if (field == null) {
    		// to support escaped field name. e.g. "`Account Number`"
    		String originalName = DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
    		// The unescaped name is compared with original names only, not with field names.
    		field = fields.stream().filter(f -> f.hasOriginalName() && f.getOriginalName().equals(originalName)).findFirst().orElse(null);
    	}
    	if (field == null && hasContext() && hasInternalSchema()) {
			@SuppressWarnings("unchecked")
			SchemaContentProvider<Object> schemaContentProvider = (SchemaContentProvider<Object>) getContext().getSchemaConfig().getSchemaContentProvider();
			Object internalSchema = getInternalSchema();
			// The provider's index is used directly as a position in this record, so the internal
			// schema's field order must match the order of addField calls.
			int fieldIndex = schemaContentProvider.getFieldIndex(internalSchema, name);
			if (fieldIndex >= 0) {
				field = fields.get(fieldIndex);
			}
    	}
		return field;
    }

    /**
     * Checks if a field exists given its name.
     * 
     * @param name the field's name
     * @return true if the field exists
     */
    public boolean hasField(String name) {
    	checkRecursion();
    	boolean found = fieldMap.get(name) != null;
    	if (!found) {
    		// to support escaped field name. e.g. "`Account Number`"
    		String originalName = DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
    		found = fields.stream().anyMatch(f -> f.hasOriginalName() && f.getOriginalName().equals(originalName));
    	}
    	if (!found && hasContext() && hasInternalSchema()) {
			@SuppressWarnings("unchecked")
			SchemaContentProvider<Object> schemaContentProvider = (SchemaContentProvider<Object>) getContext().getSchemaConfig().getSchemaContentProvider();
			Object internalSchema = getInternalSchema();
			// Same three-step lookup as getField(String), returning only whether something
			// matched.
			found = schemaContentProvider.getFieldIndex(internalSchema, name) >= 0;
    	}
    	return found;
    }

    /**
     * Checks if a field exists given its name and its original name
     *
     * @param name the field's name
     * @param originalName the field's original name
     * @return true if the field exists
     */
    public boolean hasField(String name, String originalName) {
        checkRecursion();
        // Matches on exact name only, and a field without an original name matches any
        // originalName, null included. No unescaping, map or internal schema lookup is done here.
        return fields.stream().anyMatch(f -> (f.getName().equals(name) && (!f.hasOriginalName() || f.getOriginalName().equals(originalName))));
    }

    @Override
    public MqlSchema copy() {
    	checkRecursion();
        // The copy keeps the context and internal schema. Fields are copied and re-added, so their
        // positions are reassigned in the same order.
        RecordMqlSchema copy = new RecordMqlSchema(getContext());
        copy.setSchema(getInternalSchema());
        for (MqlSchemaField field : fields) {
            copy.addField(field.copy());
        }
        copyIdAndName(copy);
        return copy;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // Name and fieldMap take no part in hashCode or equals. Only the base state and the
        // ordered field list count.
        int result = super.hashCode();
        result = prime * result + ((fields == null) ? 0 : fields.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class match, so an instance of a subclass is never equal to a plain
        // RecordMqlSchema.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RecordMqlSchema other = (RecordMqlSchema) obj;
        if (fields == null) {
            if (other.fields != null) {
                return false;
            }
        } else if (!fields.equals(other.fields)) {
            return false;
        }
        return true;
    }

    @Override
    protected void print(PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("RECORD");
        printIdAndName(buf);
        printFullPath(buf);
        buf.newLine();
        for (MqlSchemaField field : getFields()) {
            print(field, buf, depth + 1);
        }
    }

    protected void print(MqlSchemaField field, PrintBuffer buf, int depth) {
        buf.indent(depth);
        buf.append("FIELD");
        buf.space();
        // Produces lines such as "FIELD acct `Account Number` (optional)", followed by the field
        // schema printed one level deeper.
        buf.append(field.getName());
        if (field.hasOriginalName()) {
            buf.space();
            buf.append("`" + field.getOriginalName() + "`");
        }
        if (field.isOptional()) {
            buf.space();
            buf.append("(optional)");
        }
        printFullPath(buf, field.getSchema());
        buf.newLine();
        // Field schemas must be AbstractMqlSchema instances; any other MqlSchema implementation
        // fails this cast.
        AbstractMqlSchema fieldSchema = (AbstractMqlSchema) field.getSchema();
        fieldSchema.print(buf, depth + 1);
    }

}
