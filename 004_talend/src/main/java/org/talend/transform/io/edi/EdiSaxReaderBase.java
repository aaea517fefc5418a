/*
 * Turns EDI text into SAX events for one parse call. parse runs three steps in a fixed order:
 * parseProlog, then parse(), then parseEpilog. parseProlog builds a fresh locator, gets the parser
 * from the subclass, opens the input reader and starts the document. The parser then calls back
 * the loop, segment, element and composite methods, and each of these emits one SAX event. Before
 * each event the parser's position is copied into the locator, so errors and handlers see the
 * current input position. parseEpilog closes the document and clears the schema, reader, parser
 * and configuration, so an instance can parse only once.
 */
package org.talend.transform.io.edi;

import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.io.edi.model.EdiCompositeElement;
import org.talend.transform.io.edi.model.EdiDateElement;
import org.talend.transform.io.edi.model.EdiDateTimeElement;
import org.talend.transform.io.edi.model.EdiElement;
import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.model.EdiModel;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.model.EdiTimeElement;
import org.talend.transform.io.edi.parser.EdiLocator;
import org.talend.transform.io.edi.parser.EdiLocatorImpl;
import org.talend.transform.io.edi.parser.EdiParsedSegment;
import org.talend.transform.io.edi.parser.EdiParser;
import org.talend.transform.io.edi.parser.EdiParserException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is the base class for the higher level EDI readers that handles the logic that is common between different
 * transactions and therefore moves the details of handling specifics to the interface implemented by readers with
 * specifics.
 *
 */
public abstract class EdiSaxReaderBase extends AbstractSaxCharacterReader implements EdiSaxReader {

   private static final Logger _log = LoggerFactory.getLogger(EdiSaxReaderBase.class);
   /**
    * Attribute name for the qualifier index. It is added, together with the item's position within
    * its parent, only when the model's qualifier index is not -1.
    */
   private static final String QUALIFIER_INDEX_ATTR = "__osdtQualElemIndex";
   private Schema _avroSchema;
   private EdiConfiguration _config;
   private EdiLocator _readerLocation;
   private Reader _reader;
   private EdiParser _parser;
   /**
    * Set once any segment has been closed. parseEpilog uses it to tell input that moved the parser
    * but matched no segment.
    */
   private boolean _segmentProduced;

   public EdiSaxReaderBase(Schema schema, EdiConfiguration config) {
      _avroSchema = schema;
      _config = config;
   }

   @Override
   public void parse(Source input) throws IOException, SAXException {
      String schemaName = _avroSchema.getName();
      _log.debug("Parsing " + schemaName + " started");
      long startTime = System.currentTimeMillis();
      parseProlog(input);
      parse();
      parseEpilog();
      long endTime = System.currentTimeMillis();
      _log.debug("Parsing " + schemaName + " end. Duration " + (endTime - startTime) + "ms");
   }

   protected void parse() throws IOException, SAXException {
      try {
         _parser.parse(_reader, this, this);
      } catch (EdiParserException ex) {
         // Parser failures are rethrown as EdiSaxReaderException, which is a SAXParseException.
         // The identifying path, error number and location are kept. EdiParserException values
         // wrapped by the SAX helper methods below come back out through here.
         throw new EdiSaxReaderException(ex, ex.getIdentifyingPath(), ex.getErrorNum(), ex.getLocation());
      }
   }

   protected void parseProlog(Source input) throws SAXException {
      // initialize locator
      _readerLocation = new EdiLocatorImpl();
      setLocation(0L, 1L, 1L);
      _parser = createParser();
      // The input is decoded with the configured encoding, or with the configuration's default
      // when none is set.
      _reader = getReader(input, _config.getEncodingOrDefault());
      _readerLocation.setSystemId(getSystemId());
      _readerLocation.setPublicId(getPublicId());
      // The document and its parent elements are opened before any parser callback, so each loop
      // and segment element nests inside them.
      startDocument();
      startParentElements();
   }

   public abstract EdiParser createParser();

   protected void parseEpilog() throws SAXException {
      EdiLoop mainLoop = _config.getLoop();
      // The offset stays at the 0 set in parseProlog unless a SAX event synced a later parser
      // position. In that case an empty main loop element is still written.
      if (getOffset() == 0L) {
         startLoop(mainLoop);
         endLoop(mainLoop);
      } else if (!_segmentProduced) {
         throw new EdiSaxReaderException(Messages.getMessage("EdiSaxReader.UnrecognizedContent", _reader.toString()),
               mainLoop.getIdentifyingPath(), 601, this);
      }
      endParentElements();
      endDocument();
      // These fields are cleared after use. A second parse call on this instance would fail when
      // it reads _avroSchema.
      _avroSchema = null;
      _reader = null;
      _parser = null;
      _config = null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startLoop(EdiLoop loop) {
      startSaxElement(loop, loop.getQualifierIndex());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startSegment(EdiSegment segment) {
      startSaxElement(segment, segment.getQualifierIndex());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void endSegment(EdiSegment segment) {
      endSaxElement(segment);
      // Only a segment end sets this flag; loops and elements alone don't.
      _segmentProduced = true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startSimpleElement(EdiSimpleElement element) {
      startSaxElement(element, element.getQualifierIndex());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setSimpleElementValue(EdiSimpleElement element, String value) {
      try {
         // Date, time and date-time values are rewritten as ISO strings. Any exception from the
         // lookup or the conversion is caught here.
         value = convertIfNeeded(element, value);
      } catch (Exception ex) {
         convertionWarning(element, value, ex);
         // When conversion fails, a warning is raised and no characters are written, so the
         // element is emitted empty.
         return;
      }
      saxCharacters(element, value);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void endSimpleElement(EdiSimpleElement element) {
      endSaxElement(element);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startCompositeElement(EdiCompositeElement composite) {
      startSaxElement(composite, composite.getQualifierIndex());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void endCompositeElement(EdiCompositeElement composite) {
      endSaxElement(composite);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void endLoop(EdiLoop loop) {
      endSaxElement(loop);
   }

   @Override
   public void warning(String message, String identifyingPath, int errorNum, EdiLocator location) {
      ErrorHandler eh = getErrorHandler();
      // With no handler set, the warning is only logged. A SAXException thrown by the handler is
      // logged too, not rethrown, so a warning never stops the parse from here.
      if (eh == null) {
         _log.warn(message + " @" + location.toString());
      } else {
         try {
            eh.warning(new EdiSaxReaderException(message, identifyingPath, errorNum, location));
         } catch (SAXException e) {
            _log.warn(message + " @" + location.toString());
         }
      }
   }

   @Override
   public void error(String message, String identifyingPath, int errorNum, EdiLocator location) {
      // Errors follow the same pattern as warnings. A handler that throws is logged and the
      // exception is swallowed, so any abort must come from the parser.
      ErrorHandler eh = getErrorHandler();
      if (eh == null) {
         _log.error(message + " @" + location.toString());
      } else {
         try {
            eh.error(new EdiSaxReaderException(message, identifyingPath, errorNum, location));
         } catch (SAXException e) {
            _log.error(message + " @" + location.toString());
         }
      }
   }

   protected void startSaxElement(String name, String identifyingPath) {
      try {
         // The locator is synced before the event, so a downstream handler that reads the locator
         // sees the parser's current position.
         syncWithParserLocation();
         startElement(name);
      } catch (SAXException sex) {
         // A SAXException from the handler chain is wrapped as EdiParserException with error 217
         // and the parser as location. parse() then turns it back into EdiSaxReaderException.
         throw new EdiParserException(sex, identifyingPath, 217, _parser);
      }

   }

   private void startSaxElement(EdiModel model, int qualifierIndex) {
      try {
         syncWithParserLocation();
         // -1 means the item has no qualifier, so the element is written without attributes.
         if (qualifierIndex == -1) {
            startElement(model.getName());
         } else {
            // set element name, qualifier attribute, and position within parent as attribute
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute("", QUALIFIER_INDEX_ATTR, QUALIFIER_INDEX_ATTR, "CDATA",
                  Integer.toString(qualifierIndex));
            attrs.addAttribute("", "__talendQualFieldPos", "__talendQualFieldPos", "CDATA",
                  Integer.toString(model.getPositionWithinParent()));
            startElement(model.getName(), attrs);
         }
      } catch (SAXException sex) {
         throw new EdiParserException(sex, model.getIdentifyingPath(), 217, _parser);
      }
   }

   private void endSaxElement(EdiModel model) {
      endSaxElement(model.getName(), model.getIdentifyingPath());
   }

   protected void endSaxElement(String name, String identifyingPath) {
      try {
         syncWithParserLocation();
         endElement(name);
      } catch (SAXException sex) {
         throw new EdiParserException(sex, identifyingPath, 217, _parser);
      }
   }

   protected void saxCharacters(EdiElement model, String value) {
      saxCharacters(model.getName(), model.getIdentifyingPath(), value);
   }

   protected void saxCharacters(String name, String identifyingPath, String value) {
      try {
         characters(name, value);
      } catch (SAXException sex) {
         throw new EdiParserException(sex, identifyingPath, 217, _parser);
      }
   }

   private String convertIfNeeded(EdiSimpleElement element, String value) {
      if (element instanceof EdiDateElement) {
         // The input format is chosen only from the raw value's length. If the length or the
         // content doesn't fit, the thrown exception reaches setSimpleElementValue's catch.
         return EdiDateConverter.asISODateString(value, EdiDateElement.DateFormat.from(value.length()));
      } else if (element instanceof EdiDateTimeElement) {
         return EdiDateConverter.asISODateTimeString(value, EdiDateTimeElement.DateTimeFormat.from(value.length()));
      } else if (element instanceof EdiTimeElement) {
         return EdiDateConverter.asISOTimeString(value, EdiTimeElement.TimeFormat.from(value.length()));
      } else {
         return value;
      }
   }

   /**
    * Called when date conversion results in exception.
    *
    */
   public void convertionWarning(EdiSimpleElement element, String value, Exception ex) {
      warning(Messages.getMessage("EdiSaxReader.FailedConversion", value, element.getName(), ex.getMessage()),
            element.getIdentifyingPath(), 307, _parser);
   }

   public EdiParsedSegment getParsedSegment() {
      // This delegates to the parser. It is usable only between parseProlog and parseEpilog,
      // because _parser is null outside that span.
      return _parser.getParsedSegment();
   }

   public int sequenceIdToIndex(int sequenceId) {
      return _parser.sequenceIdToIndex(sequenceId);
   }

   /**
    * A unique identifier for the public text document in the document.
    *
    */
   @Override
   public String getPublicId() {
      // The Locator and EdiLocator methods here and below read and write _readerLocation. They
      // work only after parseProlog has created it.
      return _readerLocation.getPublicId();
   }

   /**
    * A unique identifier for the system text document in the document.
    *
    */
   @Override
   public String getSystemId() {
      return _readerLocation.getSystemId();
   }

   @Override
   public long getLongLine() {
      return _readerLocation.getLongLine();
   }

   @Override
   public long getLongColumn() {
      return _readerLocation.getLongColumn();
   }

   @Override
   public int getLineNumber() {
      return _readerLocation.getLineNumber();
   }

   @Override
   public int getColumnNumber() {
      return _readerLocation.getColumnNumber();
   }

   @Override
   public void setLongLine(long line) {
      _readerLocation.setLongLine(line);
   }

   @Override
   public void setLongColumn(long column) {
      _readerLocation.setLongColumn(column);
   }

   @Override
   public long getOffset() {
      return _readerLocation.getOffset();
   }

   @Override
   public void setOffset(long offset) {
      _readerLocation.setOffset(offset);
   }

   @Override
   public String asString() {
      return _readerLocation.asString();
   }

   @Override
   public void setSystemId(String systemId) {
      _readerLocation.setSystemId(systemId);
   }

   @Override
   public void setPublicId(String publicId) {
      _readerLocation.setPublicId(publicId);
   }

   public void setLocation(long offset, long line, long column) {
      _readerLocation.setOffset(offset);
      _readerLocation.setLongLine(line);
      _readerLocation.setLongColumn(column);
   }

   public void syncWithParserLocation() {
      // The locator is set from the parser's offset, line and column. For example, after this
      // runs, getLineNumber reports the parser's current line.
      setLocation(_parser.getOffset(), _parser.getLongLine(), _parser.getLongColumn());
   }
}
