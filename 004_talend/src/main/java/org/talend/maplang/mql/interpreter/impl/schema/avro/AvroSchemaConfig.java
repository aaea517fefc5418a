/*
 * Adapts an AvroConfig into the schema configuration the interpreter uses for Avro Schema objects.
 * Each getSchemaBuilder call makes a new AvroSchemaBuilder from the config's name property, its
 * first original-name property and whether OUT type wrappers are enabled. The content provider is
 * made once and then shared.
 */
package org.talend.maplang.mql.interpreter.impl.schema.avro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaKind;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

public class AvroSchemaConfig implements SchemaConfig<Schema> {

	private AvroConfig avroConfig;

	/**
	 * Created on the first getSchemaContentProvider call and returned again on later calls.
	 */
	private AvroSchemaContentProvider schemaContentProvider;

	public AvroSchemaConfig(AvroConfig avroConfig) {
		this.avroConfig = avroConfig;
	}

	@Override
	public Class<Schema> getSchemaClass() {
		return Schema.class;
	}

	@Override
	public SchemaBuilder<Schema> getSchemaBuilder() {
		return new AvroSchemaBuilder(avroConfig.getDsqlNameProp(), AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps()), avroConfig.areTypeWrappersEnabled(MqlSchemaKind.OUT));
	}

	@Override
	public SchemaContentProvider<Schema> getSchemaContentProvider() {
		if (schemaContentProvider == null) {
			schemaContentProvider = new AvroSchemaContentProvider(avroConfig);
		}
		return schemaContentProvider;
	}

}
