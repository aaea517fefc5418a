package org.talend.maplang.mql.parser;

import java.io.StringReader;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.ParseException;
import org.talend.maplang.el.parser.ParserErrorMessageProvider;
import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.internal.MqlParserErrorMessageProvider;
import org.talend.maplang.mql.parser.internal.MqlParsingContext;
import org.talend.maplang.mql.parser.internal.ScriptValidator;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.MqlModelException;
import org.talend.maplang.mql.parser.model.ScriptNode;

public class MqlParser extends BaseQueryParser {
	
	private static final Logger LOG = LoggerFactory.getLogger(MqlParser.class);
	

	public MqlParser() {
		super();
	}

	public MqlParser(ParserErrorMessageProvider errorMessageProvider) {
		super(errorMessageProvider);
	}


	@Override
	protected ParserErrorMessageProvider createDefaultParserErrorMessageProvider() {
		return new MqlParserErrorMessageProvider();
	}

	/***********************************
	 * Parse script
	 */
	
	public ScriptNode parse(String script) throws MqlParserException {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Parse MQL script:\n" + script);
		}
		
		// check empty script
		if (script == null || script.trim().isEmpty()) {
			// A null or blank script yields an empty ScriptNode rather than an error.
			return new ScriptNode(new DslContent());
		}
		
		// escape the content
		final DslContent dslContent = new DslContent(script);
		// Escaping must happen before getParsedContent is read, since the parser is fed the
		// escaped text, not the raw script.
		dslContent.escape();	

		// create the parser
		final MapLangParser parser = createParser(dslContent.getParsedContent()); 
		
		// let it know about the content
		parser.setDslContent(dslContent);
		
		// do the parsing
		return parse(parser, dslContent);
	}

	/**
	 * Each call builds a fresh parser and parsing context. The node and model factories are set
	 * only when configured, otherwise the parser keeps its own.
	 */
	private MapLangParser createParser(String content) {
		final MapLangParser parser = new MapLangParser(new StringReader(content));
		ParsingContext parsingContext = new MqlParsingContext(); 
		initParsingContext(parsingContext);
		parser.setParsingContext(parsingContext);
		if (hasNodeFactory()) parser.setELNodeFactory(getNodeFactory());
		if (hasModelFactory()) parser.setMqlModelFactory(getModelFactory());
		return parser;
	}

	private ScriptNode parse(MapLangParser parser, DslContent dslContent) throws MqlParserException {

		ScriptNode model = null;
		
		try {
			model = parser.parseScript();
		} catch (ParseException e) {
			// The details give the message and the last range, so the exception can point at the
			// failing position in the content.
			ParseExceptionDetails exceptionDetails = parser.getExceptionDetails(e);
			throw new MqlParserException(getErrorMessage(exceptionDetails, parser.getParsingContext(), dslContent),
					e, dslContent, exceptionDetails.getLastRange());
		} catch (MqlModelException e) {
			// A model rule broken by the script (such as mixing select and select entry) is
			// reported like a syntax error, at the range the model gives.
			throw new MqlParserException(e.getMessage(), e, dslContent, e.getRange());
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Generated MQL model: " + model.toString());
		}
		
		// Validation runs only on a successfully parsed model. Each EL node in the script goes
		// through validateModel.
		final ScriptValidator validator = new ScriptValidator();
		validator.setElNodeValidator(new ScriptValidator.ELNodeValidator() {		
			@Override
			public void validate(ELNode node) {
				validateModel(node);						
			}
		});
		validator.validateScript(model);

		return model;
	}


	/**********************************
	 * Parse path
	 */
	
	public ELNode parsePath(String path) throws MqlParserException {

		// check empty path
		if (path == null || path.trim().isEmpty()) {
			// A null or blank path returns null, not an error, so callers must handle null.
			return null;
		}
		
		// escape the content
		final DslContent dslContent = new DslContent(path);
		dslContent.escape();
		
		// create the parser
		final MapLangParser parser = createParser(dslContent.getParsedContent());
		
		// let it know about the content
		parser.setDslContent(dslContent);
		
		// do the parsing
		ELNode node = null;
		try {
			node = parser.parsePath();
		} catch (ParseException e) {
			final ParseExceptionDetails exceptionDetails = parser.getExceptionDetails(e);
			throw new MqlParserException(getErrorMessage(exceptionDetails, parser.getParsingContext(), dslContent),
					e, dslContent, exceptionDetails.getLastRange());
		}
		
		// Only an HPATH node, or an EXTERNAL node that is an HPathNodeWithPredicates, is accepted
		// as a path. Any other parsed node is rejected.
		if (node != null && !isPath(node)) {
			throw new MqlParserException(Messages.getMessage("MqlParserError.notParsablePath", path));
		}
		
		return node;
	}

	/**********************************
	 * Parse generated query or expression
	 */

	/**
	 * Parses a query generated while a script runs.
	 * 
	 * @param query the query text
	 * @param parsingContextUpdater gives the parsing context what the running script declares (its
	 *        parameterized with-methods); may be null
	 * @return a ROOT node holding the sub-query node
	 */
	public ELNode parseQuery(String query, Consumer<MqlParsingContext> parsingContextUpdater) throws MqlParserException {
		return parseELNode(query, parsingContextUpdater, MapLangParser::parseQuery);
	}

	/**
	 * Parses an expression generated while a script runs.
	 * 
	 * @param expression the expression text
	 * @param parsingContextUpdater as for {@link #parseQuery(String, Consumer)}
	 * @return a ROOT node holding the expression
	 */
	public ELNode parseExpression(String expression, Consumer<MqlParsingContext> parsingContextUpdater)
			throws MqlParserException {
		return parseELNode(expression, parsingContextUpdater, MapLangParser::parseExpression);
	}

	private ELNode parseELNode(String text, Consumer<MqlParsingContext> parsingContextUpdater, InternalParser internalParser)
			throws MqlParserException {
		final DslContent dslContent = new DslContent(text);
		dslContent.escape();
		final MapLangParser parser = createParser(dslContent.getParsedContent());
		parser.setDslContent(dslContent);
		if (parsingContextUpdater != null) {
			parsingContextUpdater.accept((MqlParsingContext) parser.getParsingContext());
		}
		ELNode node = null;
		try {
			node = internalParser.parse(parser);
		} catch (ParseException e) {
			final ParseExceptionDetails exceptionDetails = parser.getExceptionDetails(e);
			throw new MqlParserException(getErrorMessage(exceptionDetails, parser.getParsingContext(), dslContent),
					e, dslContent, exceptionDetails.getLastRange());
		} catch (MqlModelException e) {
			throw new MqlParserException(e.getMessage(), e, dslContent, e.getRange());
		}
		try {
			validateModel(node);
		} catch (DSLException e) {
			// Callers of generated text expect a parser exception for any text they cannot use.
			throw new MqlParserException(e.getMessage(), e, dslContent, e.getRange());
		}
		return node;
	}

	private interface InternalParser {
		ELNode parse(MapLangParser parser) throws ParseException;
	}

	private boolean isPath(ELNode node) {
		return (node.getType() == ELNodeType.HPATH)
				|| (node.getType() == ELNodeType.EXTERNAL && node instanceof HPathNodeWithPredicates);
	}

}
