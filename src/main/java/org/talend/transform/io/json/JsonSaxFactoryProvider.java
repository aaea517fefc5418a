/*
 * Names the "Json" representation and returns the class names of its SAX reader and writer
 * factories as strings.
 */
package org.talend.transform.io.json;

import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.json.input.JsonSaxReaderFactory;
import org.talend.transform.io.json.output.JsonSaxWriterFactory;

public class JsonSaxFactoryProvider implements RepSaxFactoryProvider {

	@Override
	public String getRepName() {
		return "Json";
	}

	@Override
	public String getReaderFactoryClassName() {
		return JsonSaxReaderFactory.class.getName();
	}

	@Override
	public String getWriterFactoryClassName() {
		return JsonSaxWriterFactory.class.getName();
	}
}
