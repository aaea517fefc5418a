/*
 * Describes the root-only "inputInfo" annotation, which may occur at most once and requires two
 * parameters, name and sample. Its methods report placement, cardinality and accepted parameters
 * through the DsqlAnnotationDef contract; no handler is supplied.
 */
package org.talend.maplang.external.annotations;

import org.talend.maplang.mql.interpreter.annotation.AnnotationHandler;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

public class InputInfoAnnotationDef implements DsqlAnnotationDef {

    public static final String INPUT_INFO_ANNOTATIONS_BEGIN = "/* INPUT INFO ANNOTATIONS BEGIN */";
    public static final String INPUT_INFO_ANNOTATIONS_END = "/* INPUT INFO ANNOTATIONS END */";

    public static final String NAME = "inputInfo";
    public static final String NAME_PARAMETER  = "name";
    public static final String SAMPLE_PARAMETER  = "sample";
    /**
     * Returned as-is by getParameters, so each call yields this same array, in name-then-sample
     * order.
     */
    public static final String [] PARAMETERS = new String [] { NAME_PARAMETER, SAMPLE_PARAMETER };

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String[] getParameters() {
		return PARAMETERS;
	}

	@Override
	public boolean hasParameters() {
		return true;
	}

	@Override
	public boolean isOfType(final AnnotationType type) {
		// applies on root annotation only
        return type == AnnotationType.ROOT;
	}

	@Override
	public boolean isOptional(final String parameter) {
		// Both name and sample are mandatory.
		return false;
	}

	@Override
	public boolean isSingleton() {
		// no more than 1 annotation of this type is allowed
		return true;
	}

	@Override
	public boolean isSupportedParameter(final String name) {
		// Lowercasing lets "Sample" or "NAME" match, since both constants are lowercase; a null
		// name throws NullPointerException.
		return NAME_PARAMETER.equals(name.toLowerCase()) ||
		    SAMPLE_PARAMETER.equals(name.toLowerCase());
	}

	@Override
	public <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass) {
		// No handler is provided for any handler class.
		return null;
	}

}
