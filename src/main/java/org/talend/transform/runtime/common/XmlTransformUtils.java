package org.talend.transform.runtime.common;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

/**
 * XML helpers of the runtime.
 */
public class XmlTransformUtils {

    private XmlTransformUtils() {
    }

    /**
     * Copies the XML of the source to the result, indented (2 spaces per level), without an XML
     * declaration.
     */
    public static void prettyPrintXml(Source source, Result result) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2"); //$NON-NLS-1$ //$NON-NLS-2$
        transformer.transform(source, result);
    }
}
