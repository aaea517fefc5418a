package org.talend.maplang.mql.parser;

import org.talend.maplang.el.parser.BaseDslParser;
import org.talend.maplang.el.parser.ParserErrorMessageProvider;
import org.talend.maplang.mql.parser.model.MqlModelFactory;

/**
 * Base of the query parsers: a DSL parser that builds its query model with a configurable
 * {@link MqlModelFactory} and accepts arrays.
 */
public abstract class BaseQueryParser extends BaseDslParser {

    /** Builds the query model nodes; the parser uses its default factory when none is set */
    private MqlModelFactory modelFactory;

    protected BaseQueryParser() {
        super();
    }

    protected BaseQueryParser(ParserErrorMessageProvider errorMessageProvider) {
        super(errorMessageProvider);
    }

    /**
     * Sets the factory of the query model nodes
     *
     * @param modelFactory the model factory
     */
    public void setMqlModelFactory(MqlModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    /**
     * Indicates if a model factory is set.
     */
    protected boolean hasModelFactory() {
        return modelFactory != null;
    }

    protected MqlModelFactory getModelFactory() {
        return modelFactory;
    }

    /**
     * {@inheritDoc}
     * <br/>
     * Queries build arrays, so a query parser always returns <code>true</code>.
     */
    @Override
    protected boolean areArraysAllowed() {
        return true;
    }
}
