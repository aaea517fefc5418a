package org.talend.maplang.el.parser;

import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.internal.ELParserErrorMessageProvider;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Entry point for parsing EL text. Each call builds its own lexer input, ExprLangParser and
 * ParsingContext, so nothing carries over between calls.
 */
public class ExprParser extends BaseDslParser {

    private static final Logger LOG = LoggerFactory.getLogger(ExprParser.class);

    public ExprParser() {
        super();
    }

    public ExprParser(ParserErrorMessageProvider errorMessageProvider) {
        super(errorMessageProvider);
    }

    /**
     * {@inheritDoc}
     * <br/>
     * The EL parser always returns <code>false</code>.
     *
     */
    @Override
    protected boolean areArraysAllowed() {
        // Array syntax is rejected by the EL parser.
        return false;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    protected ParserErrorMessageProvider createDefaultParserErrorMessageProvider() {
        return new ELParserErrorMessageProvider();
    }

    /**
     * Parses the specified EXPRESSION and constructs syntax tree that can be later used to generate EXPRESSION in another
     * syntax.
     *
     * @param expression the EXPRESSION being parsed. It should be a valid expression defined by {@link ExprLangParser#parse()}
     * @return the syntax tree that describes the parsed expression
     * @throws ExprLangException generic parser exception
     */
    public ELNode parse(String expression) throws ExprLangException {
        return parseExpr(expression, new InternalParser() {
            @Override
            public ELNode parse(ExprLangParser parser) throws ParseException {
                return parser.parse();
            }
        });
    }

    /**
     * Parses the specified value expression and constructs syntax tree where root node is {@link ELNodeType#ROOT}.
     *
     * @param expression the expression being parsed. It must be a valid value expression
     * @return the tree node that represents value expression
     * @throws ExprLangException generic parser exception
     */
    public ELNode parseValueExpr(String expression) throws ExprLangException {
        return parseExpr(expression, new InternalParser() {
            @Override
            public ELNode parse(ExprLangParser parser) throws ParseException {
                // Value expressions are attached under a ROOT node that is created here rather
                // than by the grammar.
                ELNode model = new ELNode(ELNodeType.ROOT);
                parser.valueExpr(model);
                return model;
            }
        });
    }

    private ELNode parseExpr(String expression, InternalParser internalParser) throws ExprLangException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Parse EL expression: " + expression);
        }
        DslContent dslContent = new DslContent(expression);
        dslContent.escape();
        ExprLangParser parser = new ExprLangParser(new StringReader(dslContent.getParsedContent()));
        ParsingContext parsingContext = new ParsingContext();
        initParsingContext(parsingContext);
        parser.setParsingContext(parsingContext);
        if (hasNodeFactory()) {
            parser.setELNodeFactory(getNodeFactory());
        }
        parser.setDslContent(dslContent);
        ELNode model = null;
        try {
            model = internalParser.parse(parser);
        } catch(ParseException e) {
            ParseExceptionDetails exceptionDetails = parser.getExceptionDetails(e);
            String errorMsg = getErrorMessage(exceptionDetails, parser.getParsingContext(), dslContent);
            throw new ExprLangException(errorMsg, e, dslContent, exceptionDetails.getLastRange());
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("Generated EL model: " + model.toString());
        }
        try {
            // Validation runs only after a successful parse. DSLException is adapted so that
            // callers only ever see ExprLangException.
            validateModel(model);
        } catch (DSLException e) {
            throw ExprLangException.adapt(e);
        }
        return model;
    }

    /**
     * Lets parse() and parseValueExpr() share setup and error handling while differing only in the
     * grammar entry point.
     */
    private interface InternalParser {
        ELNode parse(ExprLangParser parser) throws ParseException;
    }

}
