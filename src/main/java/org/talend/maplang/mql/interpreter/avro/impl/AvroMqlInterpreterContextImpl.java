/*
 * Resolves MQL schemas for Avro values: it first asks the base context and, when that finds
 * nothing, takes the Avro schema attached to the value, looks it up in the schema cache and builds
 * a new MQL schema only on a cache miss.
 */
package org.talend.maplang.mql.interpreter.avro.impl;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.schema.MqlSchema;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.avro.AvroSchemaUtils;

public class AvroMqlInterpreterContextImpl extends BaseMqlInterpreterContext
		implements AvroMqlInterpreterContext {

	public AvroMqlInterpreterContextImpl() {
		this(null);
	}

	public AvroMqlInterpreterContextImpl(ExprLangContext exprLangContext) {
		// The Avro I/O config supplies the schema config, schema cache and datum adapter used by
		// getMqlSchemaForValue.
		super(exprLangContext, new AvroMqlIOConfig());
	}

	@Override
	public MqlSchema getMqlSchemaForValue(Object value) {

		MqlSchema mqlSchema = super.getMqlSchemaForValue(value);
		if (mqlSchema == null) {

			final DatumAdapter datumAdapter = getDatumConfig().getDatumAdapter();

			// A value with no attached schema leaves the result null.
			if (datumAdapter.hasSchema(value)) {

				Schema schema = (Schema) datumAdapter.getSchema(value, getSchemaConfig().getSchemaClass());

				mqlSchema = getSchemaCache().getMqlSchema(schema);
				if (mqlSchema == null) {
					// The newly built schema is returned but not stored in the cache here.
					mqlSchema = AvroSchemaUtils.buildMqlSchema(this, schema);
				}
			}

		}

		return mqlSchema;
	}

	/**
	 * Overridden so the return type matches the interface's Schema-typed cache.
	 */
	@Override
	public SchemaCache<Schema> getSchemaCache() {
		return super.getSchemaCache();
	}
}
