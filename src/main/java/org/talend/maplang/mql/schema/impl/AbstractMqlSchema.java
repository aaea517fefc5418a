/*
 * Base for the MQL schema model types. It holds the state every kind shares: an optional id and
 * name, the schema type fixed at construction, an optional wrapped framework schema, an optional
 * context and an optional full path. Each kind-specific accessor has a default that throws
 * MqlSchemaException, so a subclass overrides only the accessors that fit its type. Equality and
 * hashing use only id, name, type and concrete class. toString creates a PrintBuffer and hands it
 * to the subclass's print, which writes its own line and recurses into child schemas with a deeper
 * indent, optionally adding full paths and replacing ids with stable placeholders.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.MqlSchemaField;
import org.talend.maplang.mql.schema.SchemaContext;
import org.talend.maplang.mql.schema.SchemaPath;

/**
 * MqlSchema translates a frameworks specific schema in a compatible/common MQL schema model supporting the MQL features
 * required for creation/validation of MQL expressions.
 * 
 * For instance we can translate an Avro schema or a Json schema in a schema supported by MQL
 */
@SuppressWarnings("unchecked")
public abstract class AbstractMqlSchema implements MqlSchema {

    /**
     * Null when built through the one-argument constructor, as hasContext then reports.
     */
    private SchemaContext context;

    private String id;
    private String name;

    private SchemaType schemaType;

    /**
     * Framework-specific schema this model was translated from; kept untyped and read back through
     * getSchema(Class).
     */
    private Object schema;

    private SchemaPath fullPath;

    protected AbstractMqlSchema(SchemaType schemaType) {
        this(null, schemaType);
    }

    protected AbstractMqlSchema(SchemaContext context, SchemaType schemaType) {
        this.context = context;
        this.schemaType = schemaType;
    }

    @Override
    public boolean hasId() {
        return id != null;
    }

    @Override
    public String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean hasName() {
        return name != null;
    }

    @Override
    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Used by subclass copy methods so a copy keeps id and name; type and children are set by the
     * subclass itself.
     */
    protected void copyIdAndName(AbstractMqlSchema copy) {
        copy.setId(id);
        copy.setName(name);
    }

    protected boolean hasContext() {
        return context != null;
    }

    protected SchemaContext getContext() {
        return context;
    }

    @Override
    public boolean hasSchema() {
        return schema != null;
    }

    /**
     * Returns the wrapped schema only if it is an instance of the requested class, otherwise null.
     * For example, asking for Object returns any non-null wrapped schema, while asking for an
     * unrelated class returns null rather than throwing.
     */
    @Override
    public <T> T getSchema(Class<T> schemaClass) {
        if (schema != null && schemaClass.isAssignableFrom(schema.getClass())) {
            return (T) schema;
        }
        return null;
    }

    protected boolean hasInternalSchema() {
        return schema != null;
    }

    protected Object getInternalSchema() {
        return schema;
    }

    public void setSchema(Object schema) {
        this.schema = schema;
    }

    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }

    @Override
    public MqlSchema getItemSchema() {
        // Default for non-array kinds: this and the other type-specific accessors below throw
        // MqlSchemaException naming the expected type, and the matching subclass overrides the
        // ones it supports.
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.ARRAY)); //$NON-NLS-1$
    }

    @Override
    public MqlSchema getValueSchema() {
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", "MAP")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public List<MqlSchemaField> getFields() {
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.RECORD)); //$NON-NLS-1$
    }

    @Override
    public MqlSchemaField getField(String name) {
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.RECORD)); //$NON-NLS-1$
    }

    @Override
    public List<MqlSchema> getChoiceTypes() {
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.CHOICE)); //$NON-NLS-1$
    }

    protected void setFullPath(SchemaPath fullPath) {
        this.fullPath = fullPath;
    }

    @Override
    public boolean hasFullPath() {
        return fullPath != null;
    }

    @Override
    public SchemaPath getFullPath() {
        return fullPath;
    }

    @Override
    public MqlSchema getSymbolSchema() {
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.ENUM)); //$NON-NLS-1$
    }

    @Override
    public List<String> getSymbols() {
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.ENUM)); //$NON-NLS-1$
    }

    @Override
    public String getRefId() {
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.REF)); //$NON-NLS-1$
    }

    protected MqlSchema unref(MqlSchema schema) {
        return unref(schema, false);
    }

    /**
     * The one-argument form above passes expand as false; the resolution itself is done by
     * MqlSchemaUtils.
     */
    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        return MqlSchemaUtils.unref(schema, expand);
    }

    /**
     * Combines only id, name and schema type, matching equals; context, wrapped schema and full
     * path do not take part, so schemas differing only there hash and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((schemaType == null) ? 0 : schemaType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so schemas of different subclasses are never equal even
        // with the same id, name and type.
        if (getClass() != obj.getClass())
            return false;
        AbstractMqlSchema other = (AbstractMqlSchema) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (schemaType != other.schemaType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return toString(false, false);
    }

    @Override
    public String toString(boolean printFullPath, boolean anonymiseId) {
        // Each call creates a fresh buffer, so anonymised id numbering restarts at 1 on every
        // toString.
        PrintBuffer buf = new PrintBuffer(printFullPath, anonymiseId);
        print(buf, 0);

        return buf.toString();
    }

    protected abstract void print(PrintBuffer buf, int indent);

    /**
     * Prints a space before each part that is present, so id x and name n give " x n"; when
     * anonymising, the id is replaced by its placeholder.
     */
    protected void printIdAndName(PrintBuffer buf) {
        if (hasId()) {
            buf.space();
            buf.append(buf.adaptId(getId()));
        }
        if (hasName()) {
            buf.space();
            buf.append(getName());
        }
    }

    protected void printFullPath(PrintBuffer buf) {
        printFullPath(buf, this);
    }

    /**
     * Takes the schema explicitly so map entries can print the path of the entry's own schema
     * rather than this one.
     */
    protected void printFullPath(PrintBuffer buf, MqlSchema schema) {
        if (buf.isPrintFullPath()) {
            buf.append(" ["); //$NON-NLS-1$
            buf.append(schema.getFullPath());
            buf.append("]"); //$NON-NLS-1$
        }
    }

    /**
     * Accumulates the text of a whole schema tree, holding the two print options and the id
     * placeholder mapping that must be shared across the recursive print.
     */
    protected static class PrintBuffer {

        private static final String ANONYMIZED_ID = "ID#"; //$NON-NLS-1$

        private int idCounter = 0;

        private StringBuilder buf;

        private boolean printFullPath;
        private boolean anonymiseId;

        /**
         * Created only when anonymising, and read only by adaptId under the same flag.
         */
        private Map<String, String> anonymizedIds;

        private static final String SPACE = " "; //$NON-NLS-1$

        private static final String TAB = "   "; //$NON-NLS-1$

        public PrintBuffer(boolean printFullPath, boolean anonymiseId) {
            this.printFullPath = printFullPath;
            this.anonymiseId = anonymiseId;
            if (anonymiseId) {
                anonymizedIds = new HashMap<>();
            }
            buf = new StringBuilder();
        }

        public boolean isPrintFullPath() {
            return printFullPath;
        }

        public boolean isAnonymiseId() {
            return anonymiseId;
        }

        /**
         * Gives each distinct id a stable placeholder in order of first appearance. For example,
         * ids a, b, a yield ID#1, ID#2, ID#1, so repeated references stay recognisable.
         */
        public String adaptId(String id) {

            if (anonymiseId) {
                String anonymizedId = anonymizedIds.get(id);
                if (anonymizedId == null) {
                    idCounter++;
                    anonymizedId = ANONYMIZED_ID + idCounter;
                    anonymizedIds.put(id, anonymizedId);
                }
                return anonymizedId;
            }

            return id;
        }

        /**
         * Each level adds three spaces.
         */
        public void indent(int indentLevel) {
            for (int i = 0; i < indentLevel; i++) {
                buf.append(TAB);
            }
        }

        public void space() {
            buf.append(SPACE);
        }

        public void newLine() {
            buf.append("\n"); //$NON-NLS-1$
        }

        public void append(String value) {
            buf.append(value);
        }

        public void append(Object value) {
            buf.append(value);
        }

        @Override
        public String toString() {
            return buf.toString();
        }
    }
}
