/*
 * Holds one replaceable function per Avro schema kind that moves custom props from a source schema
 * or field onto the SchemaBuilder builder that AvroSchemaUpdater is filling. Every default
 * function delegates to copyProps, which sends String values through copyProp. For primitive
 * schemas only, copyProps also skips values that isUpdatable rejects and lists their keys in a
 * PrimitivePropsUpdateStatus. The inner updater classes are non-static, so a subclass override of
 * copyProps, isUpdatable or copyProp changes all of the default updaters, and each public field
 * can also be reassigned on its own.
 */
package org.talend.transform.avro.updater;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.SchemaBuilder.ArrayBuilder;
import org.apache.avro.SchemaBuilder.EnumBuilder;
import org.apache.avro.SchemaBuilder.FieldBuilder;
import org.apache.avro.SchemaBuilder.FixedBuilder;
import org.apache.avro.SchemaBuilder.MapBuilder;
import org.apache.avro.SchemaBuilder.PropBuilder;
import org.apache.avro.SchemaBuilder.RecordBuilder;

public class CustomPropsUpdaters {

	/**
	 * Collects the keys of primitive-schema props that copyProps skipped, so AvroSchemaUpdater can
	 * add them back after the schema is built.
	 */
	public static class PrimitivePropsUpdateStatus {

		/**
		 * Stays null until the first key is registered.
		 */
		private List<String> notUpdatedProps;

		public void registerNotUpdatedProp(String propKey) {
			if (notUpdatedProps == null) {
				notUpdatedProps = new ArrayList<>();
			}
			notUpdatedProps.add(propKey);
		}

		public boolean hasNotUpdatedProps() {
			if (notUpdatedProps != null && !notUpdatedProps.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Returns null when nothing was registered, so callers check hasNotUpdatedProps first.
		 */
		public List<String> getNotUpdatedProps() {
			return notUpdatedProps;
		}

	}

	public class BaseRecordPropsUpdater implements BiConsumer<Schema, RecordBuilder<Schema>> {

		@Override
		public void accept(Schema schema, RecordBuilder<Schema> rb) {
			CustomPropsUpdaters.this.copyProps(schema, rb);
		}
	}

	public class BaseFieldPropsUpdater implements BiConsumer<Field, FieldBuilder<Schema>> {

		@Override
		public void accept(Field field, FieldBuilder<Schema> fb) {
			CustomPropsUpdaters.this.copyProps(field, fb);
		}
	}

	public class BaseArrayPropsUpdater implements BiConsumer<Schema, ArrayBuilder<Schema>> {

		@Override
		public void accept(Schema schema, ArrayBuilder<Schema> ab) {
			CustomPropsUpdaters.this.copyProps(schema, ab);
		}
	}

	public class BaseMapPropsUpdater implements BiConsumer<Schema, MapBuilder<Schema>> {

		@Override
		public void accept(Schema schema, MapBuilder<Schema> mb) {
			CustomPropsUpdaters.this.copyProps(schema, mb);
		}
	}

	public class BaseFixedPropsUpdater implements BiConsumer<Schema, FixedBuilder<Schema>> {

		@Override
		public void accept(Schema schema, FixedBuilder<Schema> fb) {
			CustomPropsUpdaters.this.copyProps(schema, fb);
		}
	}

	public class BaseEnumPropsUpdater implements BiConsumer<Schema, EnumBuilder<Schema>> {

		@Override
		public void accept(Schema schema, EnumBuilder<Schema> eb) {
			CustomPropsUpdaters.this.copyProps(schema, eb);
		}
	}

	public class BasePrimPropsUpdater
			implements BiFunction<Schema, PropBuilder<?>, CustomPropsUpdaters.PrimitivePropsUpdateStatus> {

		@Override
		public PrimitivePropsUpdateStatus apply(Schema schema, PropBuilder<?> pb) {
			// A new status is made on each call, so skipped keys from one primitive never carry
			// over to another.
			return CustomPropsUpdaters.this.copyProps(schema, pb, new PrimitivePropsUpdateStatus());
		}
	}

	/**
	 * AvroSchemaUpdater reads these fields at each node, so replacing one before an update changes
	 * how props of that kind are copied.
	 */
	public BiConsumer<Schema, RecordBuilder<Schema>> recordPropsUpdater = new BaseRecordPropsUpdater();

	public BiConsumer<Field, FieldBuilder<Schema>> fieldPropsUpdater = new BaseFieldPropsUpdater();

	public BiConsumer<Schema, ArrayBuilder<Schema>> arrayPropsUpdater = new BaseArrayPropsUpdater();

	public BiConsumer<Schema, MapBuilder<Schema>> mapPropsUpdater = new BaseMapPropsUpdater();

	public BiConsumer<Schema, FixedBuilder<Schema>> fixedPropsUpdater = new BaseFixedPropsUpdater();

	public BiConsumer<Schema, EnumBuilder<Schema>> enumPropsUpdater = new BaseEnumPropsUpdater();

	public BiFunction<Schema, PropBuilder<?>, CustomPropsUpdaters.PrimitivePropsUpdateStatus> primPropsUpdater = new BasePrimPropsUpdater();

	protected PrimitivePropsUpdateStatus copyProps(Schema schema, PropBuilder<?> propBuilder,
			PrimitivePropsUpdateStatus updateStatus) {
		return copyProps(schema.getObjectProps(), propBuilder, updateStatus);
	}

	protected PrimitivePropsUpdateStatus copyProps(Schema schema, PropBuilder<?> propBuilder) {
		// A null status means no prop is skipped and every value is copied with its type.
		return copyProps(schema.getObjectProps(), propBuilder, null);
	}

	protected PrimitivePropsUpdateStatus copyProps(Field field, PropBuilder<?> propBuilder) {
		return copyProps(field.getObjectProps(), propBuilder, null);
	}

	protected PrimitivePropsUpdateStatus copyProps(Map<String, Object> objectProps, PropBuilder<?> propBuilder,
			PrimitivePropsUpdateStatus updateStatus) {

		// On an int schema with props {"a":"x","b":5}, "a" goes through copyProp while "b", an
		// Integer, is skipped and registered. For any other kind, both are copied, "b" through
		// prop(key, Object).
		for (Map.Entry<String, Object> objProp : objectProps.entrySet()) {
			String objPropKey = objProp.getKey();
			Object objPropValue = objProp.getValue();

			// With a status, non-updatable values are skipped and recorded so the caller can
			// restore them with their type. Without one, every value is copied with its JSON type.
			if (updateStatus != null && !isUpdatable(objPropValue)) {
				updateStatus.registerNotUpdatedProp(objPropKey);
				continue;
			}

			if (objPropValue instanceof String) {
				copyProp(propBuilder, objPropKey, (String) objPropValue);
			} else {
				// Reached for non-String values only when no status was given, or when an
				// overriding isUpdatable accepts them.
				propBuilder.prop(objPropKey, objPropValue);
			}
		}

		return updateStatus;
	}

	/**
	 * The default accepts only Strings, so with a status every non-String value is skipped.
	 */
	protected boolean isUpdatable(Object objPropValue) {
		return objPropValue instanceof String;
	}

	protected void copyProp(PropBuilder<?> propBuilder, String key, String value) {
		// The single point every copied String prop goes through, so overriding it rewrites them for all
		// kinds.
		propBuilder.prop(key, value);
	}
}
