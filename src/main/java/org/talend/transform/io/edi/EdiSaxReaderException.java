/*
 * SAX parse exception for EDI reading that also carries the identifying path of the model item
 * involved and a numeric error code. Position fields come from the EdiLocator passed in. The
 * exception-taking constructor reuses the wrapped exception's message and keeps it as the cause;
 * the other takes a plain message and has no cause.
 */
package org.talend.transform.io.edi;

import org.talend.transform.io.ElementParseException;
import org.talend.transform.io.edi.parser.EdiLocator;
import org.xml.sax.SAXParseException;

public class EdiSaxReaderException extends SAXParseException implements ElementParseException {

   private static final long serialVersionUID = 1L;

   private final String _identifyingPath;
   private final int _errorNum;

   public EdiSaxReaderException(Exception ex, String identifyingPath, int errorNum, EdiLocator locator) {
      super(ex.getMessage(), locator, ex);
      _identifyingPath = identifyingPath;
      _errorNum = errorNum;
   }

   public EdiSaxReaderException(String msg, String identifyingPath, int errorNum, EdiLocator locator) {
      super(msg, locator);
      _identifyingPath = identifyingPath;
      _errorNum = errorNum;
   }

   @Override
   public String getIdentifyingPath() {
      return _identifyingPath;
   }

   @Override
   public int getErrorNum() {
      return _errorNum;
   }

}
