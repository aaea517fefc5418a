/*
 * Creates the JSON SaxWriter for a transformation Result, and the JsonConfiguration for an output
 * config. The target is picked in this order: the Result's output stream, then a file opened from
 * its system id read as a URI, then its Writer. If none is found, an IOConfigException is thrown.
 */
package org.talend.transform.io.json.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
import org.talend.transform.io.json.JsonConfiguration;
import org.talend.transform.io.json.Messages;
import org.talend.transform.io.utils.StreamResultUtils;

public class JsonSaxWriterFactory implements SaxWriterFactory {
	
	/**
	 * Only ObjectResult and StreamResult are accepted; any other type, or null, raises an
	 * IOConfigException naming the result's class, or null.
	 */
	private static void checkResult(Result result) throws IOConfigException{
		if(result instanceof ObjectResult || result instanceof StreamResult) return;
		throw new IOConfigException(Messages.getMessage("Json.SaxWriter.UsupportedResultType", result==null?null:result.getClass()));		
	}
	
    @Override
    public RepConfiguration getConfiguration(ElementIOConfig outputConfig, Schema schema) {
        return new JsonConfiguration((JsonRepConfig) outputConfig.getRepConfig());
    }

    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties, Result result) {
    	checkResult(result);
		OutputStream outputStream = StreamResultUtils.getOutputStream(result);	
		String systemId = result.getSystemId();
		// The system id is used only when no stream was found; a malformed URI or a file that
		// cannot be opened is rethrown as IOConfigException.
		if(outputStream == null && systemId != null){
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
			} catch (FileNotFoundException | URISyntaxException e) {
				throw new IOConfigException(e);
			}
		}
		if(outputStream != null){				
			JsonSaxWriter writer =  new JsonSaxWriter(schema, outputStream);
			return writer ;
		}
		// Reached only when no output stream exists, so a Result offering both is written through
		// its stream.
		Writer writer = StreamResultUtils.getWriter(result);
		if(writer != null){				
			return new JsonSaxWriter(schema, writer);
		}
        throw new IOConfigException(Messages.getMessage("Json.SaxWriter.UsupportedResult"));
    }

}
