/*
 * Builds the JSON reader configuration from an element IO config and an Avro schema, then creates
 * readers from it. getConfiguration builds the model tree from the schema with JsonModelBuilder,
 * copies the representation options, and attaches a parse tree cache made from the same schema.
 * getReader chooses the location-tracking reader when the config requires it, and sets the
 * namespace and prefix used for the emitted elements.
 */
package org.talend.transform.io.json.input;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.cache.ParseTreeCacheFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.json.model.JsonModel;

public class JsonSaxReaderFactory implements SaxReaderFactory {

	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
		// Throws ClassCastException unless the element's representation config is a JsonRepConfig.
		final JsonRepConfig repConfig = (JsonRepConfig) elemIOConfig.getRepConfig();
		final JsonModel<?> model = new JsonModelBuilder().build(schema);
		return new JsonReaderConfig()
				.setIsMatching(repConfig.getMatching())
				.setEncoding(repConfig.getEncoding())
				.setTrimInput(repConfig.isTrimInput())
				.setRootModel(model)
				.setParseTreeCache(createParseTreeCache(schema))
				.setRequiresLocationTracking(repConfig.getReaderRequiresLocationTracking());
	}

	/**
	 * Protected, so a subclass can supply a different cache for the schema.
	 */
	protected ParseTreeCache createParseTreeCache(Schema schema) {
		ParseTreeCacheFactory factory = new ParseTreeCacheFactory();
		return factory.createCache(schema);
	}

	@Override
	public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
		// Expects the config returned by getConfiguration; any other RepConfiguration fails this
		// cast.
		JsonReaderConfig readerConfig = (JsonReaderConfig) config;
		JsonSaxReader jsonSaxReader = readerConfig.isRequiresLocationTracking() ? new JsonSaxReaderLoc(schema, readerConfig)
				: new JsonSaxReader(schema, readerConfig);
		return jsonSaxReader
				.setXmlNamespace("urn:valtano:rep:json")
				.setXmlNamespacePrefix("JSON");
	}
}
