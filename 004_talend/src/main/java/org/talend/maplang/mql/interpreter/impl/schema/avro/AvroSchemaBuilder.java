/*
 * Turns MQL schema descriptions into Apache Avro schemas, all built through one shared Avro type
 * builder held by the outer instance. Callers get nested builders from record, array, map, choice
 * and enumeration and receive primitives straight from primitive. They then feed finished child
 * schemas into parent builders and call build. The outer instance keeps sets of names it has
 * already generated for records, enums and type wrappers. So names created by one
 * AvroSchemaBuilder stay distinct across every schema it builds. The constructor flags pick the
 * property names used to keep source field names and choose plain or wrapped unions.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

public class AvroSchemaBuilder implements SchemaBuilder<Schema> {

    /**
     * Created once per AvroSchemaBuilder and used by every nested builder, so all schemas come
     * from the same Avro builder with no namespace set.
     */
    private org.apache.avro.SchemaBuilder.TypeBuilder<Schema> typeBuilder;

    private static final String RECORD_NAME = "Record";

    private static final String ENUM_NAME = "Enum";

    private static final String FIELD_NAME = "field";

    private static final String DEFAULT_SEP = "_";
    
    /**
     * Only generated enum names are recorded here; names passed in by callers are not added.
     */
    private Set<String> enumNames = new HashSet<>();

    private Set<String> recordNames = new HashSet<>();

    private Set<String> wrapperNames = new HashSet<>();

    private String dsqlNameProp;

    private String originalNameProp;
    
    /**
     * When true, choice() returns builders that wrap the union in a record so alternatives that
     * plain Avro unions reject can still be expressed.
     */
    private boolean typeWrappersEnabled;

    public AvroSchemaBuilder() {
        // Null property names make field() fall back to the talend.dsql.name and
        // talend.original.name defaults.
        this(null, null, false);
    }

    public AvroSchemaBuilder(String dsqlNameProp, String originalNameProp, boolean typeWrappersEnabled) {
        typeBuilder = org.apache.avro.SchemaBuilder.builder();
        this.dsqlNameProp = dsqlNameProp;
        this.originalNameProp = originalNameProp;
        this.typeWrappersEnabled = typeWrappersEnabled;
    }

    private boolean areTypeWrappersEnabled() {
        return typeWrappersEnabled;
    }

    private String getUniqueAvroName(String name, Set<String> names, boolean forceIndex) {
        return getUniqueAvroName(name, names, DEFAULT_SEP, forceIndex);
    }

    private String getUniqueAvroName(String name, Set<String> names, String sep, boolean forceIndex) {
        return getUniqueName(name, names, sep, forceIndex);
    }

    private String getEnumName(String name) {
        return getUniqueName(name, enumNames, DEFAULT_SEP, true);
    }

    /**
     * With an empty separator the names run __TypeWrapper_1, __TypeWrapper_2 and so on within this
     * builder.
     */
    private String getUniqueWrapperName() {
        return getUniqueAvroName("__TypeWrapper_", wrapperNames, "", true);
    }
    
    /**
     * With forceIndex the first candidate already carries index 1, so Record gives Record_1, then
     * Record_2. Without it the bare name is tried first, and the next candidate jumps to index 2.
     * For example, a with a already taken yields a_2. The chosen name is added to the set, so each
     * call both checks and reserves.
     */
    private String getUniqueName(String name, Set<String> names, String sep, boolean forceIndex) {
        int index = 1;
        String avroName = forceIndex ? name + sep + index : name;
        while (names.contains(avroName)) {
            avroName = name + sep + (++index);
        }
        names.add(avroName);
        return avroName;
    }

    @Override
    public RecordSchemaBuilder<Schema> record(String name) {
        return new AvroRecordSchemaBuilder(name);
    }
    
    @Override
    public ArraySchemaBuilder<Schema> array() {
    	return new AvroArraySchemaBuilder();
    }
    
    @Override
    public MapSchemaBuilder<Schema> map() {
    	return new AvroMapSchemaBuilder();
    }

    @Override
    public ChoiceSchemaBuilder<Schema> choice() {
        return areTypeWrappersEnabled() ? new WrappedAvroUnionSchemaBuilder() : new AvroUnionSchemaBuilder();
    }

    @Override
    public EnumSchemaBuilder<Schema> enumeration(String name) {
        return new AvroEnumSchemaBuilder(name);
    }

	@Override
	public Schema primitive(PrimitiveMqlSchema primitiveMqlSchema) {
		return buildPrimitiveSchema(primitiveMqlSchema);
	}

	private Schema buildPrimitiveSchema(PrimitiveMqlSchema primitiveMqlSchema) {
        // Logical types are expressed as plain props on the underlying Avro type. Date and
        // time-millis sit on int, timestamp-millis on long, and decimal on bytes with its scale
        // stored as a string.
        switch (primitiveMqlSchema.getSchemaType()) {
		case BOOLEAN:
			return typeBuilder.booleanType();
		case BYTES:
			return typeBuilder.bytesType();
		case DECIMAL:
			return typeBuilder.bytesBuilder().prop("logicalType", "decimal")
					.prop("scale", Integer.toString(primitiveMqlSchema.getScale())).endBytes();
		case DOUBLE:
			return typeBuilder.doubleType();
		case FLOAT:
			return typeBuilder.floatType();
		case INTEGER:
			return typeBuilder.intType();
		case LONG:
			return typeBuilder.longType();
		case STRING:
			return typeBuilder.stringType();
		case DATE:
			return typeBuilder.intBuilder().prop("logicalType", "date").endInt();
		case TIME:
			return typeBuilder.intBuilder().prop("logicalType", "time-millis").endInt();
		case DATETIME:
			return typeBuilder.longBuilder().prop("logicalType", "timestamp-millis").endLong();
		case NULL:
			return typeBuilder.nullType();
		default:
			// Any schema type not listed here, such as a complex type, reaches this branch and is
			// rejected.
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", "PRIMITIVE"));
		}
	}

    /**
     * Delegates to AvroSchemaUtils. A schema it reports as optional is replaced by its
     * getOptionalSchema result, and any other schema passes through unchanged.
     */
    private Schema checkOptional(Schema schema) {
        if (AvroSchemaUtils.isOptional(schema)) {
            return AvroSchemaUtils.getOptionalSchema(schema);
        } else {
            return schema;
        }
    }

    /**
     * Returns the schema unchanged when it is already optional or is the null type itself, so
     * repeated calls never nest null unions.
     */
    private Schema wrapAsOptional(Schema schema) {
        if (AvroSchemaUtils.isOptional(schema) || (schema.getType() == Schema.Type.NULL)) {
            return schema;
        } else {
            if (schema.getType() == Schema.Type.UNION) {
                // add null at the first index if it is not yet optional
                if (AvroSchemaUtils.hasNullAlternative(schema)) {
                    return schema;
                }
                
                // Null is placed first and the existing alternatives follow in their original
                // order, so [string, int] becomes [null, string, int].
                org.apache.avro.SchemaBuilder.UnionAccumulator<Schema> unionAcc = typeBuilder.unionOf().nullType();
                for (Schema type : schema.getTypes()) {
                    unionAcc = unionAcc.and().type(type);
                }
                return unionAcc.endUnion();
            } else {
                // A single non-union type becomes the two-branch union [null, type].
                return typeBuilder.unionOf().nullType().and().type(schema).endUnion();
            }
        }
    }

    private class AvroRecordSchemaBuilder implements RecordSchemaBuilder<Schema> {
        private org.apache.avro.SchemaBuilder.RecordBuilder<Schema> avroRecordBuilder;

        private org.apache.avro.SchemaBuilder.FieldAssembler<Schema> avroFieldAssembler;
        
        /**
         * Names reserved by renamed fields of this record only, so renamed fields of different
         * records may share a name.
         */
        private Set<String> fieldNames = new HashSet<>();

        public AvroRecordSchemaBuilder(String name) {
            // Only generated names are made unique; a caller-supplied name is used as given.
            String recordName = name != null ? name : getUniqueAvroName(RECORD_NAME, recordNames, true);
            avroRecordBuilder = typeBuilder.record(recordName);
        }

        @Override
		public RecordSchemaBuilder<Schema> field(int index, String name, String originalName, Schema schema,
				boolean optional) {
            // The field assembler is opened lazily on the first field because Avro allows fields()
            // to be called only once per record builder.
            if (avroFieldAssembler == null) {
                avroFieldAssembler = avroRecordBuilder.fields();
            }
            
            // to support escaped field name. e.g. "`Account Number`"
            String fieldName = DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
            
            // A distinct original name is recorded even when the field name itself is a valid Avro
            // name.
            boolean needCustomPropForOriginalName = (originalName != null && !fieldName.equals(originalName));
            
            boolean needCustomPropForDsqlName = false;
            
            String avroName;
            if (AvroUtils.isValidAvroName(fieldName)) {
                avroName = fieldName;
            } else {
                // Build a readable Avro name; when nothing readable is left, use the field position as a suffix
                String readableAvroName = AvroUtils.toReadableAvroName(fieldName, FIELD_NAME);
                // When nothing readable survives, the one-based position makes the name: a field
                // at index 0 becomes field_1.
                if (FIELD_NAME.equals(readableAvroName)) {
                    readableAvroName = readableAvroName + DEFAULT_SEP + (index + 1);                     
                }
                // Make the name unique among the fields of this record
                avroName = getUniqueAvroName(readableAvroName, fieldNames, false);
                // A renamed field keeps its source name in exactly one property. It goes in the
                // DSQL-name property if the name is a valid DSQL field name, otherwise in the
                // original-name property.
                if (DslEscapeUtils.isValidDsqlFieldName(fieldName)) {
                    needCustomPropForDsqlName = true;
                } else {
                    needCustomPropForOriginalName = true;
                }
            }
            
            org.apache.avro.SchemaBuilder.FieldBuilder<Schema> avroFieldBuilder = avroFieldAssembler.name(avroName);
            
            if (needCustomPropForOriginalName) {
                // The caller's original name takes priority over the unescaped field name as the
                // stored value.
                String customPropValue = originalName != null ? originalName : fieldName;
                String propName = AvroSchemaBuilder.this.originalNameProp != null ? AvroSchemaBuilder.this.originalNameProp : "talend.original.name";
                avroFieldBuilder.prop(propName, customPropValue);
            }

            if (needCustomPropForDsqlName) {
                String customPropValue = fieldName;
                String propName = AvroSchemaBuilder.this.dsqlNameProp != null ? AvroSchemaBuilder.this.dsqlNameProp : "talend.dsql.name";
                avroFieldBuilder.prop(propName, customPropValue);
            }
            
            // Optional fields are forced into a null union, while non-optional ones go through
            // checkOptional. Fields get no default value either way.
            Schema fieldSchema = optional ? wrapAsOptional(schema) : checkOptional(schema);
            avroFieldBuilder.type(fieldSchema).noDefault();
            return this;
        }

		@Override
        public Schema build() {
            // Opening the assembler here lets a record with no fields still be ended and built.
            if (avroFieldAssembler == null) {
                avroFieldAssembler = avroRecordBuilder.fields();
            }
            return avroFieldAssembler.endRecord();
        }

    }

    private class AvroArraySchemaBuilder implements ArraySchemaBuilder<Schema> {
        private org.apache.avro.SchemaBuilder.ArrayBuilder<Schema> avroArrayBuilder;

        private Schema arraySchema;

        public AvroArraySchemaBuilder() {
            avroArrayBuilder = typeBuilder.array();
        }

		@Override
		public ArraySchemaBuilder<Schema> items(Schema schema) {
			// The item schema must be set before build, which simply returns the schema this call
			// produced.
			arraySchema = avroArrayBuilder.items(schema);
			return this;
		}

        @Override
        public Schema build() {
            return arraySchema;
        }

    }

    private class AvroMapSchemaBuilder implements MapSchemaBuilder<Schema> {
        private org.apache.avro.SchemaBuilder.MapBuilder<Schema> avroMapBuilder;

        private Schema mapSchema;

        public AvroMapSchemaBuilder() {
            avroMapBuilder = typeBuilder.map();
        }

		@Override
		public MapSchemaBuilder<Schema> values(Schema schema) {
			// The value schema must be set before build, which returns the schema this call
			// produced.
			mapSchema = avroMapBuilder.values(schema);
			return this;
		}

        @Override
        public Schema build() {
            return mapSchema;
        }

    }

    private class AvroUnionSchemaBuilder implements ChoiceSchemaBuilder<Schema> {
        private org.apache.avro.SchemaBuilder.BaseTypeBuilder<org.apache.avro.SchemaBuilder.UnionAccumulator<Schema>> avroUnionBuilder;
        private org.apache.avro.SchemaBuilder.UnionAccumulator<Schema> unionAccumulator;
        // Set used to keep only one occurrence of similar primitive types
        private Set<Schema.Type> primitiveTypes = new HashSet<Schema.Type>();

        public AvroUnionSchemaBuilder() {
            avroUnionBuilder = typeBuilder.unionOf();
        }
        
        /**
         * NULL, ENUM, RECORD and other complex types count as non-primitive here, so they are
         * never deduplicated by type.
         */
        private boolean isPrimitive(Schema.Type type) {
            boolean isPrimitiveType;
            switch (type) {
                                  case BOOLEAN:
                case BYTES:
                case DOUBLE:
                case FLOAT:
                case INT:
                case LONG:
                case STRING:
                        isPrimitiveType = true;
                        break;
                                default:
                        isPrimitiveType = false;
            }
            return isPrimitiveType;
        }

		@Override
		public ChoiceSchemaBuilder<Schema> addType(Schema schema) {
            Schema.Type schemaType = schema.getType();
            // Deduplication is by Avro type alone, so a second string schema is skipped while the
            // first one is kept in its place.
            if (isPrimitive(schemaType)) {
                if (primitiveTypes.contains(schemaType)) {
                    return this; // ignore similar type
                } else {
                    primitiveTypes.add(schemaType);
                }
            }
            
			// The first alternative starts the union and later ones are chained with and(), which
			// keeps them in the order they were added.
			if (unionAccumulator == null) {
                unionAccumulator = avroUnionBuilder.type(schema);
            } else {
                unionAccumulator = unionAccumulator.and().type(schema);
            }
			return this;
		}

        @Override
        public Schema build() {
            if (unionAccumulator == null) {
                // Avro cannot build a union with no branches, so an empty choice fails here.
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.emptyUnion"));
            }
            return unionAccumulator.endUnion();
        }
    }

    private class WrappedAvroUnionSchemaBuilder implements ChoiceSchemaBuilder<Schema> {
        private List<Schema> alternatives  = new ArrayList<>();
        
        public WrappedAvroUnionSchemaBuilder() {
        }
        
		@Override
		public ChoiceSchemaBuilder<Schema> addType(Schema schema) {
		    	alternatives.add(schema);
		    	return this;
		}

		@Override
		public Schema build() {
            // The outer wrapper name is reserved before any inner wrapper names. So with one
            // wrapped alternative the result is __TypeWrapper_1 holding __TypeWrapper_2.
            String recordName = getUniqueWrapperName();
			org.apache.avro.SchemaBuilder.BaseTypeBuilder<org.apache.avro.SchemaBuilder.UnionAccumulator<Schema>> unionBuilder = typeBuilder.unionOf();
			org.apache.avro.SchemaBuilder.UnionAccumulator<Schema> unionAccumulator = null;
			Set<String> addedAltSchemas = new HashSet<String>();
			for (int i = 0; i < alternatives.size(); i++) {
			    Schema altSchema = alternatives.get(i);
			    // The first alternative is added as-is and its full name is remembered for the
			    // duplicate check.
			    if (i == 0) {
		              unionAccumulator = unionBuilder.type(altSchema);
		              addedAltSchemas.add(altSchema.getFullName());
		          } else {
		              // A rejected alternative is hidden inside its own single-field record named
		              // type. For example, a second string alternative, whose full name is string,
		              // becomes a new wrapper record.
		              if (mustWrapAlternativeSchema(addedAltSchemas, altSchema)) {
		                    altSchema = (Schema) typeBuilder.record(getUniqueWrapperName())
					                              .fields()
					                              .name("type").type(altSchema).noDefault()
					                              .endRecord();
		              } else {
	                        addedAltSchemas.add(altSchema.getFullName());
	                    }
	                    unionAccumulator = unionAccumulator.and().type(altSchema);
	               }
			}
			Schema unionSchema = unionAccumulator.endUnion();
			
			// The union is always returned inside a record whose only field is named type, so
			// consumers reach the alternatives through that field.
			return typeBuilder.record(recordName)
					.fields()
	                 .name("type").type(unionSchema).noDefault()
	                 .endRecord();
		}
		
		/**
		 * Full names come from Avro. For primitives they are the type name, so two int
		 * alternatives also count as duplicates.
		 */
		private boolean mustWrapAlternativeSchema(Set<String> addedAltSchemas, Schema altSchema) {
		    if (altSchema.getType() == Schema.Type.UNION) {
		        // Avro doesn't support unnamed union inside a union
		        return true;
		    } else {
		        // Avro doesn't support named schema duplicates into an union
		        return addedAltSchemas.contains(altSchema.getFullName());
		    }
		}
    }

    private class AvroEnumSchemaBuilder implements EnumSchemaBuilder<Schema> {
        private org.apache.avro.SchemaBuilder.EnumBuilder<Schema> avroEnumBuilder;
        
        /**
         * Symbols are collected in insertion order and handed to Avro only at build time, because
         * Avro's enum builder takes them all in one call.
         */
        private List<String> symbols = new ArrayList<>();

        public AvroEnumSchemaBuilder(String name) {
            // A generated name always carries an index, so the first unnamed enum is Enum_1.
            String enumName = (name != null) ? name : getEnumName(ENUM_NAME);
            avroEnumBuilder = typeBuilder.enumeration(enumName);
        }
        
		@Override
		public EnumSchemaBuilder<Schema> symbolType(Schema schema) {
		    // The symbol type is recorded only as a lowercase Avro type name such as string; the
		    // symbols themselves stay plain enum symbols.
		    avroEnumBuilder.prop("talend.data.type", schema.getType().toString().toLowerCase());
		    return this;
		}

		@Override
		public EnumSchemaBuilder<Schema> symbol(String symbol) {
			symbols.add(symbol);
			return this;
		}

		@Override
		public Schema build() {
			return avroEnumBuilder.symbols(symbols.toArray(new String[symbols.size()]));
		}
    }
}
