/*
 * Registers the EDI representation under the name "Edi" and gives its reader and writer factories
 * by fully qualified class name.
 */
package org.talend.transform.io.edi;

import org.talend.transform.io.RepSaxFactoryProvider;

public class EdiSaxFactoryProvider implements RepSaxFactoryProvider {

   @Override
   public String getRepName() {
      return "Edi";
   }

   @Override
   public String getReaderFactoryClassName() {
      return EdiSaxReaderFactory.class.getName();
   }

   @Override
   public String getWriterFactoryClassName() {
      return EdiSaxWriterFactory.class.getName();
   }
}
