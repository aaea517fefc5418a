package org.talend.transform.io;

import java.util.Stack;

import org.apache.avro.Schema;

/**
 * What a writer callback learns about the container of the value being written: the record field,
 * the map entry key or the array, plus the alternatives chosen in unions on the way.
 */
public interface SaxWriterEventInfo {

    /**
     * The container of a value. The alternatives stack holds the union alternatives chosen for it,
     * the innermost on top.
     */
    abstract class ParentInfo {

        private final Stack<AlternativeInfo> _alternatives = new Stack<>();

        /** The record field holding the value, or null. */
        public Schema.Field getField() {
            return null;
        }

        /** The schema of the container slot (field schema, map value schema or array schema). */
        public abstract Schema getSchema();

        /** The map entry key, or null. */
        public String getKey() {
            return null;
        }

        public Stack<AlternativeInfo> getAlternativesStack() {
            return _alternatives;
        }

        public boolean isAlternative() {
            return !_alternatives.isEmpty();
        }

        /** The schema of the alternative on top of the stack, or null. */
        public Schema getAltSchema() {
            if (_alternatives.isEmpty()) {
                return null;
            }
            AlternativeInfo altInfo = _alternatives.peek();
            if (altInfo.getUnionSchema() == null || altInfo.getAltIndex() < 0) {
                return null;
            }
            return altInfo.getUnionSchema().getTypes().get(altInfo.getAltIndex());
        }

        /** True when the alternative on top comes from an explicit union element. */
        public boolean isExplicitUnion() {
            return !_alternatives.isEmpty() && _alternatives.peek().isExplicitUnion();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
            if (getField() != null) {
                sb.append("field=").append(getField().name());
            }
            if (getKey() != null) {
                sb.append(" key=").append(getKey());
            }
            if (!_alternatives.isEmpty()) {
                sb.append(" alternatives=").append(_alternatives);
            }
            return sb.append(']').toString();
        }
    }

    /** The value is held by a record field. */
    class ParentRecordInfo extends ParentInfo {

        private final Schema.Field _field;

        public ParentRecordInfo(Schema.Field field) {
            _field = field;
        }

        @Override
        public Schema.Field getField() {
            return _field;
        }

        @Override
        public Schema getSchema() {
            return _field == null ? null : _field.schema();
        }
    }

    /** The value is held by a map entry. */
    class ParentMapInfo extends ParentInfo {

        private final String _key;

        private final Schema _valueSchema;

        public ParentMapInfo(String key, Schema valueSchema) {
            _key = key;
            _valueSchema = valueSchema;
        }

        @Override
        public String getKey() {
            return _key;
        }

        @Override
        public Schema getSchema() {
            return _valueSchema;
        }
    }

    /** The value is an item of an array; the field and key are those of the array's own parent. */
    class ParentDimensionInfo extends ParentInfo {

        private final ParentInfo _parent;

        private final Schema _arraySchema;

        public ParentDimensionInfo(ParentInfo parent, Schema arraySchema) {
            _parent = parent;
            _arraySchema = arraySchema;
        }

        @Override
        public Schema.Field getField() {
            return _parent == null ? null : _parent.getField();
        }

        @Override
        public String getKey() {
            return _parent == null ? null : _parent.getKey();
        }

        @Override
        public Schema getSchema() {
            return _arraySchema;
        }
    }

    /** The value is an alternative of the root union; its schema is that union. */
    class ParentRootUnionInfo extends ParentInfo {

        @Override
        public Schema getSchema() {
            return getAlternativesStack().isEmpty() ? null : getAlternativesStack().get(0).getUnionSchema();
        }
    }

    /** An alternative chosen in a union. */
    class AlternativeInfo {

        private int _altIndex = -1;

        private Schema _unionSchema;

        private boolean _explicitUnion;

        public int getAltIndex() {
            return _altIndex;
        }

        public AlternativeInfo setAltIndex(int altIndex) {
            _altIndex = altIndex;
            return this;
        }

        public Schema getUnionSchema() {
            return _unionSchema;
        }

        public AlternativeInfo setUnionSchema(Schema unionSchema) {
            _unionSchema = unionSchema;
            return this;
        }

        public boolean isExplicitUnion() {
            return _explicitUnion;
        }

        public AlternativeInfo setExplicitUnion(boolean explicitUnion) {
            _explicitUnion = explicitUnion;
            return this;
        }

        @Override
        public String toString() {
            return "alt " + _altIndex + (_explicitUnion ? " (explicit)" : "");
        }
    }
}
