package org.talend.transform.runtime.lib.xquery;

import java.util.List;

import javax.xml.transform.ErrorListener;

import org.talend.transform.io.SourceXMLReader;
import org.xml.sax.ContentHandler;

/**
 * An XQuery engine: compiles one query, then runs it on the SAX input of a reader into a content
 * handler.
 */
public interface XQueryProcessor
{
  /**
   * Compile the query, with the engine's default error reporting.
   *
   * @param xquery the XQuery source
   * @throws XQueryCompileException if the query does not compile
   */
  void compile(String xquery) throws XQueryCompileException;

  /**
   * Compile the query.
   *
   * @param xquery the XQuery source
   * @param listener receives the compile errors and warnings; null for the default reporting
   * @throws XQueryCompileException if the query does not compile
   */
  void compile(String xquery, ErrorListener listener) throws XQueryCompileException;

  /**
   * Run the compiled query with the document read by the reader as context item, and send the
   * result to the content handler.
   *
   * @param reader the input
   * @param contentHandler receives the result
   * @throws XQueryRunException if the input cannot be read or the query fails
   */
  void run(SourceXMLReader reader, ContentHandler contentHandler) throws XQueryRunException;

  /**
   * Turn an engine sequence (or single item) into a list of its items.
   *
   * @param sequenceOfValues the sequence
   * @return the items
   */
  List<Object> sequenceToList(Object sequenceOfValues);

  /**
   * The string value of an engine value.
   *
   * @param obj the value
   * @return its string value
   */
  String valueToString(Object obj);
}
