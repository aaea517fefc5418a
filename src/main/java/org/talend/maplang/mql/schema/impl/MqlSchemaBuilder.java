/*
 * Converts a schema tree of type S into an MqlSchema by recursive descent. visitSchema asks the
 * content provider what kind each node is and dispatches to a visit method, which drives an
 * InternalMqlSchemaBuilder through paired enter and exit calls. Records, arrays, maps and choices
 * already known from the cache or by name are reused instead of rebuilt. A record that refers to
 * itself becomes a reference to a registry id, reserved when first needed and bound once the
 * record is finished. Each built schema stores the cleaned source schema and is registered in the
 * cache.
 */
package org.talend.maplang.mql.schema.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.mql.schema.Messages;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.schema.MqlSchemaException;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.SchemaContentProvider;
import org.talend.maplang.mql.schema.SchemaContext;

public class MqlSchemaBuilder<S> {

	private SchemaContext context;
	private SchemaContentProvider<S> schemaContentProvider;
	/**
	 * Replaced on every buildMqlSchema call, and holds the partial tree for that call.
	 */
	private InternalMqlSchemaBuilder mqlSchemaBuilder;
	private SchemaCache<S> schemaCache;

	/**
	 * Names of the records whose fields are being visited, innermost last; each buildMqlSchema
	 * call resets it.
	 */
	private Stack<String> recordBuilding;
	/**
	 * Named schemas that can be reused instead of rebuilt. registerMqlSchema fills it,
	 * getMqlSchema reads it, and it is created lazily.
	 */
	private Map<String, MqlSchema> name2schema;
	/**
	 * Maps a record name to the registry id reserved for references to it; unlike the stack, it
	 * persists across buildMqlSchema calls on the same builder.
	 */
	private Map<String, String> name2id;
	
	public MqlSchemaBuilder(SchemaContext context, SchemaContentProvider<S> schemaContentProvider) {
		this(context, schemaContentProvider, null);
	}
	
	public MqlSchemaBuilder(SchemaContext context, SchemaContentProvider<S> schemaContentProvider, SchemaCache<S> schemaCache) {
		this.context = context;
		this.schemaContentProvider = schemaContentProvider;
		this.schemaCache = schemaCache;
	}
	
	/**
	 * Copies the map, so later additions by registerMqlSchema never reach the caller's map; null
	 * gives an empty map.
	 */
	public void setNameToMqlSchemaMap(Map<String, MqlSchema> nameToMqlSchemaMap) {
		this.name2schema = nameToMqlSchemaMap != null ? new HashMap<>(nameToMqlSchemaMap) : new HashMap<>();
	}
	
	/**
	 * The cleaned schema is both stored on the MqlSchema and used as the cache key.
	 */
	protected void update(S schema, AbstractMqlSchema mqlSchema) {
		S cleanedSchema = clean(schema);
		mqlSchema.setSchema(cleanedSchema);
		if (schemaCache != null) {
			schemaCache.register(cleanedSchema, mqlSchema);
		}
	}
	
	public MqlSchema buildMqlSchema(S schema) {
		return buildMqlSchema(schema, new NullProgressMonitor());
	}
	
	public MqlSchema buildMqlSchema(S schema, ProgressMonitor monitor) {
		// Passes -1 as the total amount of work.
		monitor.beginTask(Messages.getMessage("MqlSchema.buildSchema"), -1);
		try {
			// Fresh per-call state lets one builder convert several schemas, while name2schema and
			// name2id carry over between calls.
			recordBuilding = new Stack<>();
			mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);
			visitSchema(schema, monitor);
			MqlSchema rootMqlSchema = mqlSchemaBuilder.getRootMqlSchema();
			// A cancelled build still returns the root but skips update, so the root is neither
			// stamped nor cached.
			if (!monitor.isCanceled()) {
				update(schema, (AbstractMqlSchema) rootMqlSchema);
			}
			return rootMqlSchema;
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Order matters: a node that passes several tests goes to the first one, and references are
	 * tried only after every concrete kind. A node that matches none throws MqlSchemaException.
	 */
	protected void visitSchema(S schema, ProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			return;
		}
		if (schemaContentProvider.isRecord(schema)) {
			visitRecord(schema, monitor);
		} else if (schemaContentProvider.isArray(schema)) {
			visitArray(schema, monitor);
		} else if (schemaContentProvider.isMap(schema)) {
			visitMap(schema, monitor);
		} else if (schemaContentProvider.isChoice(schema)) {
			visitChoice(schema, monitor);
		} else if (schemaContentProvider.isEnum(schema)) {
			visitEnum(schema, monitor);
		} else if (schemaContentProvider.isPrimitive(schema)) {
			visitPrimitive(schema);
		} else if (schemaContentProvider.isUnknown(schema)) {
			visitUnknown(schema);
		} else if (schemaContentProvider.isRefById(schema)) {
			visitRefById(schema);
		} else if (schemaContentProvider.isRefByName(schema)) {
			visitRefByName(schema);
		} else {
			throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupported"));
		}
	}
	
	protected void visitRefById(S schema) {
		String refId = schemaContentProvider.getRefId(schema);
		MqlSchema refMqlSchema = mqlSchemaBuilder.visitRef(refId);
		update(schema, (AbstractMqlSchema) refMqlSchema);
	}
	
	/**
	 * Resolves the name in order: a schema already known by name, then the referenced schema built
	 * by a nested builder, then, if the name is a record still being built, a reserved id.
	 * Anything else is an unknown reference.
	 */
	protected void visitRefByName(S schema) {
		String refName = schemaContentProvider.getRefName(schema);
		MqlSchema refedMqlSchema = getMqlSchema(refName, MqlSchema.class);
		if (refedMqlSchema == null) {
			S refedSchema = schemaContentProvider.getReferencedSchema(schema, refName);
			if (refedSchema != null) {
				// A separate builder keeps its own stack and tree from disturbing this build, but
				// it starts without this builder's name2schema.
				MqlSchemaBuilder<S> builder = new MqlSchemaBuilder<S>(context, schemaContentProvider, schemaCache);
				refedMqlSchema = builder.buildMqlSchema(refedSchema);
			}
		}
		if (refedMqlSchema == null) {
			if (recordBuilding.contains(refName)) {
				String reservedId = reservedId(refName);
				MqlSchema refMqlSchema = mqlSchemaBuilder.visitRef(reservedId);
				update(schema, (AbstractMqlSchema) refMqlSchema);
				return;
			} else {
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRef", refName));
			}
		}
		String refedId = refedMqlSchema.getId();
		// A resolved schema with no id is registered under the id reserved for the name, so the
		// reference has something to point at.
		if (refedId == null) {
			refedId = reservedId(refName);
			context.getMqlSchemaRegistry().register(refedId, refedMqlSchema);
		}
		MqlSchema refMqlSchema = mqlSchemaBuilder.visitRef(refedId);
		update(schema, (AbstractMqlSchema) refMqlSchema);
	}

	protected String getName(S schema) {
		return schemaContentProvider.hasName(schema) ? schemaContentProvider.getName(schema) : null;
	}
	
	protected void registerMqlSchema(MqlSchema mqlSchema) {
		if (!mqlSchema.hasName()) {
			return;
		}
		if (name2schema == null) {
			name2schema = new HashMap<>();
		}
		name2schema.put(mqlSchema.getName(), mqlSchema);
	}
	
	/**
	 * Reserves at most one registry id per name in this builder; for example, two recursive
	 * references to "Node" both get the same id.
	 */
	protected String reservedId(String name) {
		if (name2id == null) {
			name2id = new HashMap<>();
		}
		String id = name2id.get(name);
		if (id == null) {
			id = context.getMqlSchemaRegistry().reserveId();
			name2id.put(name, id);
		}
		return id;
	}
	
	protected boolean hasReservedId(String name) {
		return name2id != null && name2id.get(name) != null;
	}
	
	/**
	 * Returns null, or throws NullPointerException if name2id was never created, unless
	 * hasReservedId was checked first.
	 */
	protected String getReservedId(String name) {
		return name2id.get(name);
	}

	protected <T extends MqlSchema> T getMqlSchema(S schema, Class<T> mqlSchemaClass) {
		if (schemaCache != null) {
			MqlSchema mqlSchema = schemaCache.getMqlSchema(schema);
			// A cache hit of the wrong class falls through to the name lookup, where a schema of
			// the wrong class throws instead.
			if (mqlSchema != null && mqlSchemaClass.isAssignableFrom(mqlSchema.getClass())) {
				return (T) mqlSchema;
			}
		}
		String schemaName = getName(schema);
		if (schemaName != null) {
			return getMqlSchema(schemaName, mqlSchemaClass);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends MqlSchema> T getMqlSchema(String name, Class<T> mqlSchemaClass) {
		if (name2schema != null && name != null) {
			MqlSchema mqlSchema = name2schema.get(name);
			if (mqlSchema != null) {
				if (mqlSchemaClass.isAssignableFrom(mqlSchema.getClass())) {
					return (T) mqlSchema;
				} else {
					throw new MqlSchemaException(Messages.getMessage("MqlSchema.namedSchemaNotOfType", name, mqlSchemaClass.getName()));
				}
			}
		}
		return null;
	}
	
	/**
	 * An anonymous record is not pushed, so recursion through it can't be detected; the return
	 * value tells the caller whether to pop.
	 */
	protected boolean startRecordBuilding(S schema) {
		String recordName = getName(schema);
		if (recordName != null) {
			recordBuilding.push(recordName);
			return true;
		}
		return false;
	}
	
	protected void finishRecordBuilding() {
		recordBuilding.pop();
	}
	
	protected boolean isRecordAlreadyBuilding(S schema) {
		String recordName = getName(schema);
		return recordName != null && recordBuilding.contains(recordName);
	}
	
	protected RecordMqlSchema getRecordMqlSchema(S schema) {
		return getMqlSchema(schema, RecordMqlSchema.class);
	}
	
	protected void visitRecord(S schema, ProgressMonitor monitor) {
		RecordMqlSchema recordMqlSchema = getRecordMqlSchema(schema);
		if (recordMqlSchema != null) {
			mqlSchemaBuilder.visitSchema(recordMqlSchema);
		} else {
			String recordName = getName(schema);
			// This is computed before the push below, so it is true only for a reference nested
			// inside the record's own fields.
			boolean alreadyBuilding = isRecordAlreadyBuilding(schema);
			if (alreadyBuilding) {
				// recursive record: reference the id that will be bound once the record is built
				String reservedId = reservedId(recordName);
				mqlSchemaBuilder.visitRef(reservedId);
			} else {
				mqlSchemaBuilder.enterRecord(recordName);
				boolean registered = startRecordBuilding(schema);
				for (String fieldName : schemaContentProvider.getFieldNames(schema)) {
					boolean optionalField = schemaContentProvider.isOptionalField(schema, fieldName);
					String dsqlFieldName = schemaContentProvider.getDsqlFieldName(schema, fieldName);
					String originalFieldName = schemaContentProvider.getOriginalFieldName(schema, fieldName);
					// Uses the DSQL name only when it differs from the provider's name; for
					// example, "order-id" with DSQL name "order_id" gives "order_id", while a null
					// or equal DSQL name keeps "order-id".
					String mqlSchemaFieldName = (dsqlFieldName != null && !dsqlFieldName.equals(fieldName)) ? dsqlFieldName : fieldName;
					mqlSchemaBuilder.enterField(mqlSchemaFieldName, originalFieldName, optionalField);
					S fieldSchema = schemaContentProvider.getFieldSchema(schema, fieldName);
					if (fieldSchema == null) {
						throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", fieldName));
					}
					visitSchema(fieldSchema, monitor);
					mqlSchemaBuilder.exitField();
				}
				// Popping after all fields means a later sibling that uses the same record type is
				// built normally, not treated as recursive.
				if (registered) {
					finishRecordBuilding();
				}
				recordMqlSchema = mqlSchemaBuilder.exitRecord();
				// An id exists here only if a nested field referred back to this record, and
				// binding it now makes those references resolve to the finished record.
				if (hasReservedId(recordName)) {
					context.getMqlSchemaRegistry().register(getReservedId(recordName), recordMqlSchema);
				}
				update(schema, recordMqlSchema);
			}
			// In the recursive branch recordMqlSchema is still null, so nothing is registered.
			if (!alreadyBuilding) {
				registerMqlSchema(recordMqlSchema);
			}
		}
	}
	
	protected ArrayMqlSchema getArrayMapSchema(S schema) {
		return getMqlSchema(schema, ArrayMqlSchema.class);
	}
	
	protected void visitArray(S schema, ProgressMonitor monitor) {
		ArrayMqlSchema arrayMqlSchema = getArrayMapSchema(schema);
		if (arrayMqlSchema != null) {
			mqlSchemaBuilder.visitSchema(arrayMqlSchema);
		} else {
			mqlSchemaBuilder.enterArray();
			// The element schema is visited between enterArray and exitArray, so it becomes the
			// array's item schema.
			visitSchema(schemaContentProvider.getElementType(schema), monitor);
			arrayMqlSchema = mqlSchemaBuilder.exitArray();
			update(schema, arrayMqlSchema);
			registerMqlSchema(arrayMqlSchema);
		}
	}
	
	/**
	 * A map becomes an array of records with a STRING field "key" and a field "value" of the map's
	 * value type, and the array is flagged with setMapEntries. The entry record is stamped against
	 * the provider's map entry schema.
	 */
	protected void visitMap(S schema, ProgressMonitor monitor) {
		ArrayMqlSchema mapMqlSchema = getArrayMapSchema(schema);
		if (mapMqlSchema != null) {
			mqlSchemaBuilder.visitSchema(mapMqlSchema);
		} else {
			mqlSchemaBuilder.enterArray();
			mqlSchemaBuilder.enterRecord();
			mqlSchemaBuilder.enterField("key", null, false);
			mqlSchemaBuilder.visitPrimitive(SchemaType.STRING);
			mqlSchemaBuilder.exitField();
			mqlSchemaBuilder.enterField("value", null, false);
			visitSchema(schemaContentProvider.getValueType(schema), monitor);
			mqlSchemaBuilder.exitField();
			RecordMqlSchema entrySchema = mqlSchemaBuilder.exitRecord();
			S mapEntrySchema = schemaContentProvider.getMapEntrySchema(schema);
			update(mapEntrySchema, entrySchema);
			mapMqlSchema = mqlSchemaBuilder.exitArray();
			mapMqlSchema.setMapEntries(true);
			update(schema, mapMqlSchema);
			registerMqlSchema(mapMqlSchema);
		}
	}
	
	protected ChoiceMqlSchema getChoiceSchema(S schema) {
		return getMqlSchema(schema, ChoiceMqlSchema.class);
	}
	
	protected void visitChoice(S schema, ProgressMonitor monitor) {
		ChoiceMqlSchema choiceMqlSchema = getChoiceSchema(schema);
		if (choiceMqlSchema != null) {
			mqlSchemaBuilder.visitSchema(choiceMqlSchema);
		} else {
			mqlSchemaBuilder.enterChoice();
			int size = schemaContentProvider.getNbrOfAlternatives(schema);
			// Alternatives are entered by index from 0 up to size minus one, so a size of 0 gives
			// an empty choice.
			for (int i=0; i<size; i++) {
				mqlSchemaBuilder.enterAlternative(i);
				visitSchema(schemaContentProvider.getAlternativeSchema(schema, i), monitor);
				mqlSchemaBuilder.exitAlternative();
			}		
			choiceMqlSchema = mqlSchemaBuilder.exitChoice();
			update(schema, choiceMqlSchema);
			registerMqlSchema(choiceMqlSchema);
		}
	}
	
	/**
	 * Unlike the other composite kinds, an enum has no reuse lookup, no name registration and no
	 * cache registration; only the cleaned schema is set. The symbol type is visited inside
	 * enterEnum before the symbols are added.
	 */
	protected void visitEnum(S schema, ProgressMonitor monitor) {
		String enumName = schemaContentProvider.getName(schema);
		mqlSchemaBuilder.enterEnum(enumName);
		visitSchema(schemaContentProvider.getSymbolType(schema), monitor);
		List<String> symbols = schemaContentProvider.getSymbols(schema);
		for (String symbol : symbols) {
			mqlSchemaBuilder.visitEnumSymbol(symbol);
		}
		EnumMqlSchema enumMqlSchema = mqlSchemaBuilder.exitEnum();
		enumMqlSchema.setSchema(clean(schema));
	}
	
	protected void visitPrimitive(S schema) {
		SchemaType type = schemaContentProvider.getPrimitiveType(schema);
		MqlSchema mqlSchema = mqlSchemaBuilder.visitPrimitive(type);
        if (MqlSchemaUtils.isDecimal(mqlSchema)) {
            PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema) mqlSchema;
            // The scale is set only for a decimal schema whose provider reports a scale, and
            // hasDecimalScale defaults to true.
            if (primitiveMqlSchema.isDecimal() && schemaContentProvider.hasDecimalScale(schema)) {
                int scale = schemaContentProvider.getDecimalScale(schema);
                primitiveMqlSchema.setScale(scale);
            }
        }
		update(schema, (AbstractMqlSchema) mqlSchema);
	}
	
	protected void visitUnknown(S schema) {
		MqlSchema mqlSchema = mqlSchemaBuilder.visitUnknown();
		update(schema, (AbstractMqlSchema) mqlSchema);
	}
	
	protected S clean(S schema) {
		return schemaContentProvider.clean(schema);
	}
	
}
