/*
 * Gives schema building access to the registry, config and cache, plus the builder mode.
 */
package org.talend.maplang.mql.schema;

import org.talend.maplang.el.parser.DslContext;
import org.talend.maplang.mql.schema.impl.MqlSchemaBuilderMode;

public interface SchemaContext extends DslContext {

	MqlSchemaRegistry getMqlSchemaRegistry();
	
	SchemaConfig<?> getSchemaConfig();
	
	SchemaCache<?> getSchemaCache();

	default MqlSchemaBuilderMode getMqlSchemaBuilderMode() {
		return MqlSchemaBuilderMode.FULL;
	}
	
	/**
	 * When getSchemaConfig returns null, this falls back to the default names config instead of
	 * dereferencing it.
	 */
	default SchemaNamesConfig getSchemaNamesConfig() {
		SchemaConfig<?> schemaConfig = getSchemaConfig();
		return schemaConfig != null ? schemaConfig.getSchemaNamesConfig() : SchemaNamesConfig.getDefaultSchemaNamesConfig();
	}
	
}
