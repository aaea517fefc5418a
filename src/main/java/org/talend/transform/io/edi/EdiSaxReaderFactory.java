/*
 * Builds EDI configurations and readers. The config's EDI type selects X12 or EDIFACT. Each
 * delimiter setting goes through unescape, which falls back to a per-type default character when
 * it is unset. createRepConfiguration also attaches the root loop model derived from the Avro
 * schema, and the writer factory reuses it. getReader then picks the reader class by the
 * configuration's runtime type.
 */
package org.talend.transform.io.edi;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.MiscUtils;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.EdiRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.edifact.EdifactSaxReader;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.x12.X12Configuration;
import org.talend.transform.io.edi.x12.X12SaxReader;

public class EdiSaxReaderFactory implements SaxReaderFactory {

   @Override
   public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
      return createRepConfiguration(elemIOConfig, schema);
   }

   public static RepConfiguration createRepConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
      // The cast fails with ClassCastException if the element config holds a rep config of another
      // kind.
      EdiRepConfig repConfig = (EdiRepConfig) elemIOConfig.getRepConfig();
      EdiConfiguration ediConfig = create(repConfig);
      // The root loop model comes from the schema. Readers later use it in parseEpilog to emit or
      // name the main loop.
      ediConfig.setLoop(new EdiSchemaToModel().asLoop(schema));
      return ediConfig;
   }

   public static EdiConfiguration create(EdiRepConfig repConfig) {

      // X12 and EDIFACT use different default delimiters; for example, an unset element delimiter
      // gives '*' for X12 but '+' for EDIFACT. Only EDIFACT gets a decimal point, release
      // character and envelope-segment flags.
      switch (repConfig.getEdiType()) {
      case X12:
         return new X12Configuration() //
               .setTrimInput(repConfig.isTrimInput())
               .setSegmentTerminator(
                     unescape("SegmentTerminator", repConfig.getSegmentDelimiter(), '~')) //
               .setElementSeparator(
                     unescape("ElementSeparator", repConfig.getElementDelimiter(), '*')) //
               .setComponentSeparator(unescape("ComponentSeparator", repConfig.getSubElementDelimiter(),
                     ':')) //
               .setRepetitionSeparator(unescape("RepetitionSeparator", repConfig.getRepetitionDelimiter(),
                     '+')) //
               .setTrackSections(repConfig.getTrackSections());
      case EDIFACT:
         return new EdifactConfiguration()//
               .setTrimInput(repConfig.isTrimInput()) //
               .setSegmentTerminator(unescape("SegmentTerminator", repConfig.getSegmentDelimiter(),
                     '\'')) //
               .setElementSeparator(unescape("ElementSeparator", repConfig.getElementDelimiter(),
                     '+')) //
               .setComponentSeparator(unescape("ComponentSeparator", repConfig.getSubElementDelimiter(),
                     ':')) //
               .setRepetitionSeparator(unescape("RepetitionSeparator", repConfig.getRepetitionDelimiter(),
                     '^')) //
               .setDecimalPoint(unescape("DecimalPoint", repConfig.getDecimalChar(),
                     '.'))
               .setReleaseChar(
                     unescape("ReleaseChar", repConfig.getReleaseChar(), '?')) //
               .setEmitUnaSegment(repConfig.getEdifactIncludeUna()) //
               .setExcludeUnbSegment(repConfig.isExcludeEdifactUnb()) //
               .setExcludeUnzSegment(repConfig.isExcludeEdifactUnz()) //
               .setExcludeUngSegment(repConfig.isExcludeEdifactUng()) //
               .setExcludeUneSegment(repConfig.isExcludeEdifactUne()) //
               .setExcludeUnhSegment(repConfig.isExcludeEdifactUnh()) //
               .setExcludeUntSegment(repConfig.isExcludeEdifactUnt());
      }

      // Any EDI type other than X12 or EDIFACT yields null, so callers of createRepConfiguration
      // would hit a NullPointerException at setLoop.
      return null;
   }

   /**
    * A null or empty (unset) value gives the default. Otherwise the value after MiscUtils.unescapeNewline must be
    * exactly one character; empty or longer values throw IllegalArgumentException.
    */
   private static char unescape(String delimName, String delim, char defaultDelim) {
      if (delim == null || delim.isEmpty()) {
         return defaultDelim;
      }
      delim = MiscUtils.unescapeNewline(delim);
      // Note that a non-empty value can still become empty or longer after newline unescaping. The
      // error message has no space before "for".
      if (delim.isEmpty() || delim.length() > 1) {
         throw new IllegalArgumentException("Invalid delimiter " + delim + "for " + delimName);
      }
      return delim.charAt(0);
   }

   @Override
   public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
      EdiConfiguration ediConfig = (EdiConfiguration) config;
      // The reader's output elements are put in the urn:valtano:rep:edi namespace with the prefix
      // EDI.
      return create(schema, ediConfig).setXmlNamespace("urn:valtano:rep:edi").setXmlNamespacePrefix("EDI");
   }

   public static EdiSaxReader create(Schema schema, EdiConfiguration config) {

      if (config instanceof X12Configuration) {
         return new X12SaxReader(schema, (X12Configuration) config);
      } else if (config instanceof EdifactConfiguration) {
         return new EdifactSaxReader(schema, (EdifactConfiguration) config);
      }
      // A configuration of any other type gives no reader, and getReader would then fail with
      // NullPointerException on the chained setter.
      return null;
   }
}
