/*
 * Creates EDI writers for JAXP results. Only a StreamResult is accepted. A byte stream is
 * preferred: the result's own stream is used first, or else a buffered file stream is opened from
 * the system id. Only when no stream is available does it fall back to the result's character
 * Writer. Configuration is built the same way as for reading.
 */
package org.talend.transform.io.edi;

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
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

public class EdiSaxWriterFactory implements SaxWriterFactory {

   @Override
   public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
      // The reader factory's configuration builder is reused, so reading and writing share
      // delimiters, defaults and the loop model.
      return EdiSaxReaderFactory.createRepConfiguration(elemIOConfig, schema);
   }

   @Override
   public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
         Result result) {
      if (result instanceof StreamResult) {
         String systemId = result.getSystemId();
         OutputStream outputStream = StreamResultUtils.getOutputStream(result);
         if (outputStream == null && systemId != null) {
            try {
               // The system id must be an absolute file URI. A malformed or missing file is
               // reported as IOConfigException, and the file stream opened here belongs to the
               // returned writer.
               outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
            } catch (FileNotFoundException | URISyntaxException e) {
               throw new IOConfigException(e);
            }
         }
         if (outputStream != null) {
            return new EdiSaxWriter(schema, (EdiConfiguration) config, outputStream);
         } else {
            Writer writer = StreamResultUtils.getWriter(result);
            if (writer != null) {
               return new EdiSaxWriter(schema, (EdiConfiguration) config, writer);
            }
         }
      }
      // This is reached for any result that isn't a StreamResult, and for a StreamResult that has
      // neither a stream nor a writer.
      throw new IOConfigException(Messages.getMessage("EdiSaxWriterFactory.UnsupportedResult", result.getClass()
            .getName()));
   }
}
