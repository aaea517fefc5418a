package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.datum.DatumConfig;
import org.talend.maplang.mql.datum.MqlReader;
import org.talend.maplang.mql.datum.MqlWriter;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlIOConfig;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterException;
import org.talend.maplang.mql.schema.SchemaCache;
import org.talend.maplang.mql.schema.SchemaConfig;
import org.talend.maplang.mql.schema.impl.BaseSchemaCache;

/**
 * The MapLang interpreter configuration.
 */
public class MqlIOConfigImpl implements MqlIOConfig {
	
	/**
	 * These fields are set only by the constructor and never reassigned. No constructor checks any
	 * of them for null.
	 */
	private SchemaConfig<?> schemaConfig;
	private SchemaCache<?> schemaCache;
	private DatumConfig datumConfig;
	private MqlReader mqlReader;
	private MqlWriter mqlWriter;
	
	/**
	 * Does not need custom schema in the output MqlSchema.
	 */
	public static final boolean NO_NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA = false;
	
	/**
	 * Needs custom schema in the output MqlSchema.
	 */
	public static final boolean NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA = true;
	
	/**
	 * The NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA and NO_NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA constants name
	 * the two values of this flag.
	 */
	private boolean needCustomSchemaInMqlSchema;

	/**
	 * Creates a MqlIOConfigImpl.
	 * 
	 * @param schemaConfig  The schema configuration.
	 * @param schemaCache  The schema cache.
	 * @param datumConfig  The datum configuration.
	 * @param mqlReader  The reader to parse MapLang.
	 * @param mqlWriter  The MapLang string writer.
	 * @param needCustomSchemaInMqlSchema  Whether the custom schema is needed in the output MqlSchema.
	 */
	public MqlIOConfigImpl(SchemaConfig<?> schemaConfig, SchemaCache<?> schemaCache, DatumConfig datumConfig, 
			MqlReader mqlReader, MqlWriter mqlWriter, boolean needCustomSchemaInMqlSchema) {
		this.schemaConfig = schemaConfig;
		this.schemaCache = schemaCache;
		this.datumConfig = datumConfig;
		this.mqlReader = mqlReader;
		this.mqlWriter = mqlWriter;
		this.needCustomSchemaInMqlSchema = needCustomSchemaInMqlSchema;
	}
	
	/**
	 * Creates a MqlIOConfigImpl.
	 * 
	 * @param schemaConfig  The schema configuration.
	 * @param schemaCache  The schema cache.
	 * @param datumConfig  The datum configuration.
	 * @param mqlReader  The reader to parse MapLang.
	 * @param mqlWriter  The MapLang string writer.
	 */
	public MqlIOConfigImpl(SchemaConfig<?> schemaConfig, SchemaCache<?> schemaCache, DatumConfig datumConfig, 
			MqlReader mqlReader, MqlWriter mqlWriter) {
		// Configs built without the flag include the custom schema in the output MqlSchema.
		this(schemaConfig, schemaCache, datumConfig, mqlReader, mqlWriter, 
				NEED_CUSTOM_SCHEMA_IN_MQL_SCHEMA);
	}

	/**
	 * Creates a MqlIOConfigImpl.
	 * 
	 * @param schemaConfig  The schema configuration.
	 * @param datumConfig  The datum configuration.
	 * @param mqlReader  The reader to parse MapLang.
	 * @param mqlWriter  The MapLang string writer.
	 */
	public MqlIOConfigImpl(SchemaConfig<?> schemaConfig, DatumConfig datumConfig, 
			MqlReader mqlReader, MqlWriter mqlWriter) {
		// Each config built this way gets its own new BaseSchemaCache, so two such configs never
		// share cached schemas.
		this(schemaConfig,  new BaseSchemaCache(), datumConfig, mqlReader, mqlWriter);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.mql.interpreter.MqlIOConfig#setup(org.talend.maplang.mql.interpreter.MqlInterpreterContext)
	 */
	@Override
	public void setup(MqlInterpreterContext context) {
		// Null configs are accepted at construction and rejected only here. The schema config is
		// set up before the datum config is checked, so a missing datum config fails after
		// schemaConfig.setup has already run.
		if (schemaConfig == null) {
			throw new MqlInterpreterException(Messages.getMessage("MqlIOConfig.noSchemaConfig"));
		}
		
		schemaConfig.setup(context);
		
		if (datumConfig == null) {
			throw new MqlInterpreterException(Messages.getMessage("MqlIOConfig.noDatumConfig"));
		}
		
		datumConfig.setup(context);
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.mql.interpreter.MqlIOConfig#getSchemaConfig()
	 */
	@Override
	public SchemaConfig<?> getSchemaConfig() {
		return schemaConfig;
	}
	
	/* (non-Javadoc)
	 * @see org.talend.maplang.mql.interpreter.MqlIOConfig#getSchemaCache()
	 */
	@Override
	public SchemaCache<?> getSchemaCache() {
		return schemaCache;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.mql.interpreter.MqlIOConfig#getDatumConfig()
	 */
	@Override
	public DatumConfig getDatumConfig() {
		return datumConfig;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.mql.interpreter.MqlIOConfig#getMqlReader()
	 */
	@Override
	public MqlReader getMqlReader() {
		return mqlReader;
	}
	
	/* (non-Javadoc)
	 * @see org.talend.maplang.mql.interpreter.MqlIOConfig#getMqlWriter()
	 */
	@Override
	public MqlWriter getMqlWriter() {
		return mqlWriter;
	}

	/* (non-Javadoc)
	 * @see org.talend.maplang.mql.interpreter.MqlIOConfig#needCustomSchemaInMqlSchema()
	 */
	@Override
	public boolean needCustomSchemaInMqlSchema() {
		return needCustomSchemaInMqlSchema;
	}
}
