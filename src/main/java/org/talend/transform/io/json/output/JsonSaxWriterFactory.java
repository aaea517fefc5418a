/*
 * Builds JSON SAX writers: getConfiguration copies the writer options of a JSON representation
 * config into a JsonWriterConfig, and getWriter later turns that config and a Result into a
 * JsonSaxWriter. The Result must be an ObjectResult or StreamResult. Its character Writer is used
 * if it has one, else its OutputStream, else a file opened from its system id, wrapped in the
 * configured encoding. The backward-compatible flag selects JsonSaxWriterCompat instead of the
 * plain writer. getWriter casts its config to JsonWriterConfig, so it expects the object
 * getConfiguration returned.
 */
package org.talend.transform.io.json.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.utils.StreamResultUtils;

public class JsonSaxWriterFactory implements SaxWriterFactory {

	/**
	 * Any other Result type is rejected, null included, and the message carries the offending
	 * class (or null).
	 */
	private static void checkResult(Result result) throws IOConfigException {
		if (!(result instanceof ObjectResult) && !(result instanceof StreamResult)) {
			throw new IOConfigException(
					Messages.getMessage("Json.SaxWriter.UsupportedResultType", (result == null) ? null : result.getClass())); //$NON-NLS-1$
		}
	}

	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
		// The cast assumes the element config holds a JsonRepConfig; any other representation type
		// fails with ClassCastException.
		JsonRepConfig repConfig = (JsonRepConfig) elemIOConfig.getRepConfig();
		return new JsonWriterConfig().setBufferCapacity(repConfig.getWriterBufferCapacity())
				.setDisableArrayWrapping(repConfig.getWriterDisableArrayWrapping())
				.setForceArrayWrapping(repConfig.getWriterForceArrayWrapping())
                .setNewlineDelimitedJson(repConfig.getWriterNewlineDelimitedJson())
				.setPretty(repConfig.getWriterPrettyPrint()).setIndentCount(repConfig.getWriterIndentCount())
				.setWriterBackwardCompatible(repConfig.getWriterBackwardCompatible())
				.setEncoding(repConfig.getEncoding())
				.setOmitNullValues(repConfig.isWriterOmitNullValues())
				.setOmitEmptyValues(repConfig.isWriterOmitEmptyValues())
				.setOmitEmptyArrays(repConfig.isWriterOmitEmptyArrays())
				.setOmitEmptyObjects(repConfig.isWriterOmitEmptyObjects());
	}

	@Override
	public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
			Result result) {
		// Validating before the cast and stream lookup means unsupported results fail with a
		// configuration error rather than a later, less specific one.
		checkResult(result);
		JsonWriterConfig jsonConfig = (JsonWriterConfig) config;
		return createSaxWriter(createWriter(result, jsonConfig.getEncoding()), jsonConfig, schema);
	}

	private Writer createWriter(Result result, String encoding) {
		try {
			// A Writer supplied by the caller is returned as is, so the configured encoding is not
			// applied in that case.
			Writer writer = StreamResultUtils.getWriter(result);
			if (writer != null) {
				return writer;
			}
			OutputStream outputStream = StreamResultUtils.getOutputStream(result);
			String systemId = result.getSystemId();
			boolean ownStream = false;
			// A file is opened only when the caller gave no stream; ownStream records that this
			// method created it, so only such a stream is closed on failure and a caller's stream
			// is left open.
			if (outputStream == null && systemId != null) {
				// The system id must be an absolute file URI: a malformed one raises
				// URISyntaxException and an unwritable path FileNotFoundException, both wrapped
				// below.
				outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
				ownStream = true;
			}
			if (outputStream == null) {
				throw new IOConfigException(Messages.getMessage("Json.SaxWriter.UsupportedResult")); //$NON-NLS-1$
			}
			try {
				return new OutputStreamWriter(outputStream, encoding);
			} catch (UnsupportedEncodingException e) {
				if (ownStream) {
					try {
						outputStream.close();
					} catch (IOException closeError) {
						// The close failure is attached as suppressed so the encoding error stays
						// the reported cause.
						e.addSuppressed(closeError);
					}
				}
				throw e;
			}
		} catch (FileNotFoundException | URISyntaxException | UnsupportedEncodingException e) {
			// Checked failures are converted so callers of getWriter only have to handle
			// IOConfigException for them.
			throw new IOConfigException(e);
		}
	}

	private JsonSaxWriter createSaxWriter(Writer writer, JsonWriterConfig jsonConfig, Schema schema) {
		return jsonConfig.isWriterBackwardCompatible() ? new JsonSaxWriterCompat(schema, writer, jsonConfig)
				: new JsonSaxWriter(schema, writer, jsonConfig);
	}

}
