package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.BaseBooleanExprModelVisitor;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;

/**
 * Base DSL parser to configure the parsing of a dynamic expression string.
 */
public abstract class BaseDslParser {

    /** Parser error message provider */
    private ParserErrorMessageProvider errorMessageProvider;

    /** DSL functions to apply */
    private DSLFunctions dslFunctions;

    /** Defines custom operators */
    private CustomOperators customOperators;

    /** Defines custom node factory used to parse the string to an AST */
    private ELNodeFactory nodeFactory;

    /**
     * Constructor
     */
    protected BaseDslParser() {
    }

    /**
     * Constructor with parser error message provider
     */
    protected BaseDslParser(ParserErrorMessageProvider errorMessageProvider) {
        // May be null; getOrCreateParserErrorMessageProvider then falls back to the subclass
        // default.
        this.errorMessageProvider = errorMessageProvider;
    }

    /**
     * Indicates whether arrays are allowed by the parser.
     *
     * @return true if arrays are allowed for the parser
     */
    protected abstract boolean areArraysAllowed();

    /**
     * Sets the DSL functions
     *
     * @param dslFunctions the DSL functions
     */
    public void setDslFunctions(DSLFunctions dslFunctions) {
        this.dslFunctions = dslFunctions;
    }

    /**
     * Sets the custom operators
     *
     * @param customOperators the custom operators
     */
    public void setCustomOperators(CustomOperators customOperators) {
        this.customOperators = customOperators;
    }

    /**
     * Sets the custom node factory to generates the AST
     *
     * @param nodeFactory the custom node factory
     */
    public void setELNodeFactory(ELNodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    /**
     * Creates a default parser error message provider
     */
    protected abstract ParserErrorMessageProvider createDefaultParserErrorMessageProvider();

    /**
     * Gets the parser error message provider, creating the default one if none is set
     */
    protected ParserErrorMessageProvider getOrCreateParserErrorMessageProvider() {
        // Created on first request rather than in the constructor, so the subclass override runs
        // on a fully built object; the result is kept and reused on later calls.
        if (errorMessageProvider == null) {
            errorMessageProvider = createDefaultParserErrorMessageProvider();
        }
        return errorMessageProvider;
    }

    /**
     * Gets the computed error message from the parser exception details.
     *
     * @param exceptionDetails the parser exception details
     * @param parsingContext the parsing context of errors
     * @param dslContent the dsl content to generates error message
     * @return the error message
     */
    protected String getErrorMessage(ParseExceptionDetails exceptionDetails, ParsingContext parsingContext,
            DslContent dslContent) {
        return getOrCreateParserErrorMessageProvider().getErrorMessage(exceptionDetails, parsingContext, dslContent);
    }

    /**
     * Populates the parsing context with the DSL functions and custom operators, if set.
     *
     * @param parsingContext the parsing context to populate
     */
    protected void initParsingContext(ParsingContext parsingContext) {
        // Only values that are set get pushed, so whatever the context already holds stays in
        // place when none was configured here.
        if (dslFunctions != null) {
            parsingContext.setDslFunctions(dslFunctions);
        }
        if (customOperators != null) {
            parsingContext.setCustomOperators(customOperators);
        }
    }

    /**
     * Indicates if DSL functions exist.
     */
    protected boolean hasDSLFunctions() {
        return dslFunctions != null;
    }

    /**
     * Get DSL functions
     */
    protected DSLFunctions getDslFunctions() {
        return dslFunctions;
    }

    /**
     * Get custom operators
     */
    protected CustomOperators getCustomOperators() {
        return customOperators;
    }

    /**
     * Indicates if custom node factory exists.
     */
    protected boolean hasNodeFactory() {
        return nodeFactory != null;
    }

    /**
     * Get custom node factory.
     */
    protected ELNodeFactory getNodeFactory() {
        return nodeFactory;
    }

    /**
     * Validates the model.
     *
     * @param model the model to validate
     */
    protected void validateModel(ELNode model) {
        // check if arrays are allowed and validate the arguments of extended functions
        BaseBooleanExprModelVisitor visitor = new BaseBooleanExprModelVisitor(
                BaseExprModelVisitor.ConditionalExprVisitPolicy.ALL) {

            /**
             * {@inheritDoc}
             */
            @Override
            public Boolean visitArray(ELNode arrayNode) {
                // Arrays are either walked like any other node or rejected. When rejected, the
                // first array met stops the whole validation with that node's range.
                if (areArraysAllowed()) {
                    return visitChildren(arrayNode);
                }
                throw new ExprLangException(Messages.getMessage("ExprParserError.arrayNotSupported"), //$NON-NLS-1$
                        getDslContent(), arrayNode.getRange());
            }

            @Override
            public Boolean visitFunctionCall(ELNode functionNode) {
                String functionName = functionNode.getImage();
                // A call of a function the parser's functions do not define is reported here
                // (java:call and java:new are not functions of that list).
                if (hasDSLFunctions() && functionName.indexOf(':') < 0
                        && !getDslFunctions().isDefinedFunction(functionName)) {
                    throw new ExprLangException(Messages.getMessage("ExprParserError.unknownFunction", functionName), //$NON-NLS-1$
                            getDslContent(), functionNode.getRange());
                }
                // Extended functions get their arguments checked by DSLFunctions. Returning false
                // here without calling super means this visitor does not walk their child nodes.
                if (hasDSLFunctions() && getDslFunctions().isExtendedFunction(functionName)) {
                    getDslFunctions().validateArguments(getDslContent(), functionName, functionNode);
                    return false;
                }
                return super.visitFunctionCall(functionNode);
            }
        };
        // The content must be set before accept, because the visit methods read it to build the
        // exceptions they throw.
        visitor.setDslContent(model.getDslContent());
        model.accept(visitor);
    }
}
