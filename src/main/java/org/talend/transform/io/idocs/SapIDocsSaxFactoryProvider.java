package org.talend.transform.io.idocs;

import org.talend.transform.io.RepSaxFactoryProvider;

/**
 * An implementation of a ${@link RepSaxFactoryProvider} that
 * provides ${@link SaxReaderFactory} and ${@link SaxWriterFactory}.
 */
public class SapIDocsSaxFactoryProvider implements RepSaxFactoryProvider {

	@Override
   public String getRepName() {
	   // This is the representation name reported to callers of this provider.
	   return "IDocs";
   }

	/**
	 * @return the binding name of the  ${@link SaxReaderFactory} class.
	 */
	@Override
   public String getReaderFactoryClassName() {
	   // Taking the name from the class literal keeps it correct if the factory class is renamed.
	   return SapIDocsSaxReaderFactory.class.getName();
   }

	/**
	 * @return the binding name of the  ${@link SaxWriterFactory} class.
	 */
	@Override
   public String getWriterFactoryClassName() {
	   return SapIDocsSaxWriterFactory.class.getName();
   }
}
