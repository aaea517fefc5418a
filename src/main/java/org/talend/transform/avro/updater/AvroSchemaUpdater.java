/*
 * Rebuilds an Avro schema tree with SchemaBuilder, copying names, namespaces, aliases, docs, field
 * defaults, enum symbols and fixed sizes, and passing each node's custom props through the
 * matching function in a CustomPropsUpdaters. update resets the per-call state and hands off to
 * updateSchema, which dispatches on the schema type. The record, array, map and union methods call
 * back into updateSchema for their children, so the walk is depth-first and keeps source order.
 * Records, enums and fixed types are tracked by full name, and a repeated name yields a reference
 * instead of a second definition.
 */
package org.talend.transform.avro.updater;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.SchemaBuilder.ArrayBuilder;
import org.apache.avro.SchemaBuilder.BaseTypeBuilder;
import org.apache.avro.SchemaBuilder.BooleanBuilder;
import org.apache.avro.SchemaBuilder.BytesBuilder;
import org.apache.avro.SchemaBuilder.DoubleBuilder;
import org.apache.avro.SchemaBuilder.EnumBuilder;
import org.apache.avro.SchemaBuilder.FieldAssembler;
import org.apache.avro.SchemaBuilder.FieldBuilder;
import org.apache.avro.SchemaBuilder.FixedBuilder;
import org.apache.avro.SchemaBuilder.FloatBuilder;
import org.apache.avro.SchemaBuilder.GenericDefault;
import org.apache.avro.SchemaBuilder.IntBuilder;
import org.apache.avro.SchemaBuilder.LongBuilder;
import org.apache.avro.SchemaBuilder.MapBuilder;
import org.apache.avro.SchemaBuilder.NullBuilder;
import org.apache.avro.SchemaBuilder.RecordBuilder;
import org.apache.avro.SchemaBuilder.StringBldr;
import org.apache.avro.SchemaBuilder.TypeBuilder;
import org.apache.avro.SchemaBuilder.UnionAccumulator;
import org.talend.transform.avro.updater.CustomPropsUpdaters.PrimitivePropsUpdateStatus;

public class AvroSchemaUpdater {

	/**
	 * Shared by every step of one update and created there with the root's namespace; updateSchema
	 * and the other update methods assume update has already set it.
	 */
	private TypeBuilder<Schema> typeBuilder;

	/**
	 * Full names of records, enums and fixed types already built in the current update; a repeat is
	 * emitted as a name reference, so a self-referencing record does not recurse forever.
	 */
	private Set<String> visitedRecords = new HashSet<>();

	public Schema update(Schema schema, CustomPropsUpdaters propsUpdaters) {
		// The builder and the visited set are both reset here, so names built in an earlier call
		// on this instance never become references in a later one.
		typeBuilder = SchemaBuilder.builder(schema.getNamespace());
		visitedRecords.clear();
		return updateSchema(schema, propsUpdaters);
	}

	protected Schema updateSchema(Schema schema, CustomPropsUpdaters propsUpdaters) {
		switch (schema.getType()) {
		case RECORD:
			return updateRecord(schema, propsUpdaters);
		case ENUM:
			return updateEnum(schema, propsUpdaters);
		case ARRAY:
			return updateArray(schema, propsUpdaters);
		case MAP:
			return updateMap(schema, propsUpdaters);
		case UNION:
			return updateUnion(schema, propsUpdaters);
		case FIXED:
			return updateFixed(schema, propsUpdaters);
		default:
			return updatePrimitive(schema, propsUpdaters);
		}
	}

	protected Schema updateRecord(Schema schema, CustomPropsUpdaters propsUpdaters) {
		Schema updatedRecordSchema = null;

		String fullName = schema.getFullName();
		// For a record whose field has the record's own type, the second visit finds the name
		// already in the set and returns a reference by full name, which ends the recursion.
		if (visitedRecords.contains(fullName)) {
			updatedRecordSchema = typeBuilder.type(fullName);
		} else {
			visitedRecords.add(fullName);
		}
		if (updatedRecordSchema == null) {
			RecordBuilder<Schema> rb = typeBuilder.record(schema.getName()) //
					.namespace(schema.getNamespace()) //
					.aliases(schema.getAliases().toArray(new String[0])) //
					.doc(schema.getDoc());
			// Record props are applied before fields() is called, because after that only the
			// FieldAssembler is available and it cannot set props on the record.
			propsUpdaters.recordPropsUpdater.accept(schema, rb);

			FieldAssembler<Schema> fa = rb.fields();
			for (Field field : schema.getFields()) {
				// Each call returns the assembler to continue with, so fields are added in source
				// order.
				fa = updateField(fa, field, propsUpdaters);
			}
			updatedRecordSchema = fa.endRecord();
		}
		return updatedRecordSchema;
	}

	protected FieldAssembler<Schema> updateField(FieldAssembler<Schema> fa, Field field,
			CustomPropsUpdaters propsUpdaters) {
		FieldBuilder<Schema> fb = fa.name(field.name()) //
				.aliases(field.aliases().toArray(new String[0])) //
				.doc(field.doc());
		// Field props go onto the FieldBuilder before type() is called, since type() moves on to
		// the default step.
		propsUpdaters.fieldPropsUpdater.accept(field, fb);

		// The field's schema is rebuilt first, so a nested record is fully built, or turned into a
		// reference, before this field is typed.
		Schema updatedFieldSchema = updateSchema(field.schema(), propsUpdaters);
		GenericDefault<Schema> gd = fb.type(updatedFieldSchema);

		return setDefault(gd, field);
	}

	protected FieldAssembler<Schema> setDefault(GenericDefault<Schema> gd, Field field) {
		Object defaultVal = field.defaultVal();
		if (defaultVal != null) {
			// NULL_VALUE marks an explicit JSON null default, as in a ["null","string"] field with
			// default null, and becomes a Java null for withDefault; a plain Java null from
			// defaultVal means there was no default at all.
			if (defaultVal == JsonProperties.NULL_VALUE) {
				return gd.withDefault(null);
			} else {
				return gd.withDefault(defaultVal);
			}
		}
		return gd.noDefault();
	}

	protected Schema updateArray(Schema schema, CustomPropsUpdaters propsUpdaters) {
		ArrayBuilder<Schema> ab = typeBuilder.array();
		// Props are applied before items(), which finishes the builder and returns the array
		// schema; the map case does the same with values().
		propsUpdaters.arrayPropsUpdater.accept(schema, ab);
		return ab.items(updateSchema(schema.getElementType(), propsUpdaters));
	}

	protected Schema updateMap(Schema schema, CustomPropsUpdaters propsUpdaters) {
		MapBuilder<Schema> mb = typeBuilder.map();
		propsUpdaters.mapPropsUpdater.accept(schema, mb);
		return mb.values(updateSchema(schema.getValueType(), propsUpdaters));
	}

	protected Schema updateUnion(Schema schema, CustomPropsUpdaters propsUpdaters) {
		BaseTypeBuilder<UnionAccumulator<Schema>> ub = typeBuilder.unionOf();
		UnionAccumulator<Schema> acc = null;

		// Alternatives keep their order: for [null, string], null goes through ub.type and string
		// through acc.and().type.
		for (Schema altSchema : schema.getTypes()) {
			Schema updatedAltSchema = updateSchema(altSchema, propsUpdaters);
			if (acc == null) {
				acc = ub.type(updatedAltSchema);
			} else {
				acc = acc.and().type(updatedAltSchema);
			}
		}
		// With no alternatives there is no accumulator to end, so a null schema is returned.
		if (acc == null) { // this should happen only with empty unions
			return Schema.create(Schema.Type.NULL);
		}

		return acc.endUnion();
	}

	protected Schema updateFixed(Schema schema, CustomPropsUpdaters propsUpdaters) {
		// add returns false for a full name already seen in this update, whether it came from a
		// record, enum or fixed type, and that repeat becomes a reference.
		if (!visitedRecords.add(schema.getFullName())) {
			return typeBuilder.type(schema.getFullName());
		}
		FixedBuilder<Schema> fb = typeBuilder.fixed(schema.getName()) //
				.namespace(schema.getNamespace()) //
				.doc(schema.getDoc());
		propsUpdaters.fixedPropsUpdater.accept(schema, fb);
		// size() finishes the builder, so the props must be applied before it.
		return fb.size(schema.getFixedSize());
	}

	protected Schema updateEnum(Schema schema, CustomPropsUpdaters propsUpdaters) {
		if (!visitedRecords.add(schema.getFullName())) {
			return typeBuilder.type(schema.getFullName());
		}
		EnumBuilder<Schema> eb = typeBuilder.enumeration(schema.getName()) //
				.namespace(schema.getNamespace()) //
				.doc(schema.getDoc());
		propsUpdaters.enumPropsUpdater.accept(schema, eb);

		List<String> symbols = schema.getEnumSymbols();
		// symbols() finishes the builder and keeps the source symbol order.
		return eb.symbols(symbols.toArray(new String[symbols.size()]));
	}

	protected Schema updatePrimitive(Schema schema, CustomPropsUpdaters propsUpdaters) {
		Type type = schema.getType();
		switch (type) {
		case STRING: {
			StringBldr<Schema> stringBuilder = typeBuilder.stringBuilder();

			// Each primitive case applies the primitive updater to a fresh builder, ends the
			// builder to get the schema, and then adds back on the built schema any props the
			// updater reported as skipped.
			PrimitivePropsUpdateStatus updateStatus = propsUpdaters.primPropsUpdater.apply(schema, stringBuilder);
			return updatePropsIfNeeded(updateStatus, stringBuilder.endString(), schema);
		}
		case BYTES: {
			BytesBuilder<Schema> bytesBuilder = typeBuilder.bytesBuilder();

			PrimitivePropsUpdateStatus updateStatus = propsUpdaters.primPropsUpdater.apply(schema, bytesBuilder);
			return updatePropsIfNeeded(updateStatus, bytesBuilder.endBytes(), schema);
		}
		case INT: {
			IntBuilder<Schema> intBuilder = typeBuilder.intBuilder();

			PrimitivePropsUpdateStatus updateStatus = propsUpdaters.primPropsUpdater.apply(schema, intBuilder);
			return updatePropsIfNeeded(updateStatus, intBuilder.endInt(), schema);
		}
		case LONG: {
			LongBuilder<Schema> longBuilder = typeBuilder.longBuilder();

			PrimitivePropsUpdateStatus updateStatus = propsUpdaters.primPropsUpdater.apply(schema, longBuilder);
			return updatePropsIfNeeded(updateStatus, longBuilder.endLong(), schema);
		}
		case FLOAT: {
			FloatBuilder<Schema> floatBuilder = typeBuilder.floatBuilder();

			PrimitivePropsUpdateStatus updateStatus = propsUpdaters.primPropsUpdater.apply(schema, floatBuilder);
			return updatePropsIfNeeded(updateStatus, floatBuilder.endFloat(), schema);
		}
		case DOUBLE: {
			DoubleBuilder<Schema> doubleBuilder = typeBuilder.doubleBuilder();

			PrimitivePropsUpdateStatus updateStatus = propsUpdaters.primPropsUpdater.apply(schema, doubleBuilder);
			return updatePropsIfNeeded(updateStatus, doubleBuilder.endDouble(), schema);
		}
		case BOOLEAN: {
			BooleanBuilder<Schema> booleanBuilder = typeBuilder.booleanBuilder();

			PrimitivePropsUpdateStatus updateStatus = propsUpdaters.primPropsUpdater.apply(schema, booleanBuilder);
			return updatePropsIfNeeded(updateStatus, booleanBuilder.endBoolean(), schema);
		}
		case NULL: {
			NullBuilder<Schema> nullBuilder = typeBuilder.nullBuilder();
			// The returned status is ignored here, so props skipped on a null schema are not added
			// back.
			propsUpdaters.primPropsUpdater.apply(schema, nullBuilder);
			return nullBuilder.endNull();
		}
		default:
			// updateSchema sends only primitive types here, so this branch is reached only when
			// the method is called directly with a complex type.
			return null;
		}
	}

	/**
	 * updateStatus must be non-null; the default primitive updater always returns a new one.
	 */
	protected Schema updatePropsIfNeeded(PrimitivePropsUpdateStatus updateStatus, Schema updatedSchema,
			Schema originalSchema) {
		// TODO or maybe an exception would be better
		if (updateStatus.hasNotUpdatedProps()) {
			updateProps(originalSchema, updatedSchema, updateStatus);
		}
		return updatedSchema;
	}

	/**
	 * We'll get here only when custom props of primitive types have not been
	 * updated because the function <code>isUpdatable</code> has evaluated
	 * <code>false</code> for them. Their original values are copied unchanged.
	 */
	protected void updateProps(Schema originalSchema, Schema updatedSchema, PrimitivePropsUpdateStatus updateStatus) {
		// This runs only after hasNotUpdatedProps returned true, so the list is non-null. Each
		// value is read back from the original schema with its own type, so an Integer prop stays
		// an Integer.
		for (String propKey : updateStatus.getNotUpdatedProps()) {
			updatedSchema.addProp(propKey, originalSchema.getObjectProp(propKey));
		}
	}

}
