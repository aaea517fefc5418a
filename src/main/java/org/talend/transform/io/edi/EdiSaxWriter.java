/*
 * Writes EDI text from a stream of Avro-shaped SAX writer events. Record and primitive start and
 * end events are forwarded to a per-configuration state writer, keyed by the schema and the parent
 * field. Primitive text goes to that same state writer, which sends its output to the result
 * handler that owns the Writer or OutputStream. Map and dimension events are ignored. startWriter
 * must come before the first event, and endWriter finishes the states and then closes the handler.
 */
package org.talend.transform.io.edi;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.edi.states.EdiStateWriters;

public class EdiSaxWriter extends AbstractSaxWriter {

   private EdiStateWriters _statesWriter;
   private EdiConfiguration _configuration;
   private EdiResultHandler _resultHandler;

   /**
    * Shared setup for both public constructors. Each then attaches exactly one output target to
    * the result handler.
    */
   private EdiSaxWriter(Schema schema, EdiConfiguration configuration) {
      super(schema);
      _configuration = configuration;
      _resultHandler = new EdiResultHandler(_configuration);
      _statesWriter = EdiStateWritersFactory.create(_configuration);
   }

   public EdiSaxWriter(Schema schema, EdiConfiguration configuration, Writer writer) {
      this(schema, configuration);
      _resultHandler.setWriter(writer);
   }

   public void addNewLineForSegment(boolean addNewLine) {
      _resultHandler.addNewLineForSegment(addNewLine);
   }

   public EdiSaxWriter(Schema schema, EdiConfiguration configuration, OutputStream outputStream) {
      this(schema, configuration);
      _resultHandler.setOutputStream(outputStream);
   }

   @Override
   public void startWriter() {
      // The state writer is bound to the result handler here. Until this runs, events have nowhere
      // to write.
      _statesWriter.initialize(_resultHandler);
   }

   @Override
   public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      try {
         // A root record has no parentInfo, so null is passed in place of the field.
         _statesWriter.startState(schema, parentInfo == null ? null : parentInfo.getField());
      } catch (Exception ex) {
         // Any exception from the state machine is wrapped as SaxWriterException with this writer
         // attached. Record and primitive errors differ only in their message key.
         throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.startRec_err"), this, ex);
      }
   }

   @Override
   public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      try {
         _statesWriter.endState(schema, parentInfo == null ? null : parentInfo.getField());
      } catch (Exception ex) {
         throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endRec_err"), this, ex);
      }
   }

   @Override
   public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      //Does nothing for the moment
   }

   @Override
   public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      //Does nothing for the moment
   }

   @Override
   public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      try {
         _statesWriter.startState(schema, parentInfo == null ? null : parentInfo.getField());
      } catch (Exception ex) {
         throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.startPrimitive_err"), this, ex);
      }
   }

   @Override
   public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      try {
         _statesWriter.endState(schema, parentInfo == null ? null : parentInfo.getField());
      } catch (Exception ex) {
         throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endPrimitive_err"), this, ex);
      }
   }

   @Override
   public void writePrimitive(Schema schema, char[] chars, int start, int len,
         SaxWriterEventInfo.ParentInfo parentInfo) {
      try {
         // Only the slice chars[start, start+len) is copied into the value.
         _statesWriter.writeValue(new String(chars, start, len));
      } catch (Exception ex) {
         throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.writePrimitive_err"), this, ex);
      }
   }

   @Override
   public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      //Does nothing for the moment
   }

   @Override
   public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
      //Does nothing for the moment
   }

   @Override
   public void endWriter() {
      try {
         // The states are terminated before the handler is closed, so their final output reaches
         // the stream before it closes.
         _statesWriter.terminate();
         _resultHandler.close();
      } catch (Exception ex) {
         throw new SaxWriterException(Messages.getMessage("EdiSaxWriter.endWriter_err"), this, ex);
      }
   }

   @Override
   public boolean acceptsOutOfOrderFields() {
      // Returning false means fields must arrive in schema order, because the state writer depends
      // on the event sequence.
      return false;
   }

}
