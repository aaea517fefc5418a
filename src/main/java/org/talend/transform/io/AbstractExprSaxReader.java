/*
 * Evaluates expressions attached to Avro schema properties while a SAX reader parses input. A
 * single interpreter is shared by every call: each evaluation first loads the expression, its
 * schema location and this reader's current operand values and offsets into it, then asks for a
 * result of the wanted type. The interpreter is cleaned up when the document ends.
 */
package org.talend.transform.io;

import java.util.function.Supplier;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.expr.ReaderExprInterpreter;
import org.talend.transform.io.expr.ReaderExprInterpreterFactory;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.SAXException;

public abstract class AbstractExprSaxReader extends AbstractSaxReader implements ExprReaderContext {
    /**
     * One interpreter per reader, reused for every evaluation; its expression and operand state
     * are overwritten by each call to eval, so a result must be read before the next evaluation
     * starts.
     */
    private ReaderExprInterpreter _exprInterpreter = ReaderExprInterpreterFactory.create();

    public AbstractExprSaxReader(Schema schema, RepConfiguration repConfiguration) {
        super(schema, repConfiguration);
    }

    protected ReaderExprInterpreter getExprInterpreter() {
        return _exprInterpreter;
    }


    protected Object evaluate(ExprReaderContext context, String avroLocation, String expression,
            SchemaExpressionConstants.ExpressionProperty expressionKey) {

		// Returns the interpreter's untyped result; the typed variants below differ only in which
		// interpreter method the supplier calls.
		return eval(avroLocation, expressionKey, expression, _exprInterpreter::eval);
    }

    protected Integer evaluateAsInteger(ExprReaderContext context, String avroLocation, String expression,
            SchemaExpressionConstants.ExpressionProperty expressionKey) {
        return eval(avroLocation, expressionKey, expression, _exprInterpreter::evalAsInteger);
    }

    protected Boolean evaluateAsBoolean(ExprReaderContext context, String avroLocation, String expression,
            SchemaExpressionConstants.ExpressionProperty expressionKey) {
        // Fastpath for hard coded true and false
        if ("'true'".equals(expression)) {
            // Only the exact quoted literals skip the interpreter; any other spelling, such as
            // unquoted true, is still evaluated in full.
            return Boolean.TRUE;
        }
        if ("'false'".equals(expression)) {
            return Boolean.FALSE;
        }
        return eval(avroLocation, expressionKey, expression, _exprInterpreter::evalAsBoolean);
    }

    /**
     * Loads location, expression, operand values and offsets into the shared interpreter before
     * invoking the supplier, which is bound to that same interpreter, so the evaluation sees the
     * operands current at this moment of the parse.
     */
    private <T> T eval(String avroLocation, SchemaExpressionConstants.ExpressionProperty expressionKey,
            String expression, Supplier<T> supplier) {
        _exprInterpreter.setExpression(avroLocation, expressionKey, expression);
        _exprInterpreter.setOperandValues(this.getOperandValues());
        _exprInterpreter.setOperandOffsets(this.getOperandOffsets());
        
        return supplier.get();
    }

    protected void evaluateUtilExpression(ExprReaderContext context, String avroLocation, Schema schema) {
        String expression = getUtilExpression(schema);
        // A schema with no util expression is a no-op; when one exists it is evaluated only for
        // its effect and the result is discarded.
        if (expression == null) {
            return;
        }

        this.evaluate(context, avroLocation, expression, SchemaExpressionConstants.ExpressionProperty.UTIL);
    }

    protected boolean evaluateIsPresentExpression(ExprReaderContext context, String avroLocation, Schema schema) {
        String expression = getIsPresentExpression(schema);
        if (expression == null) {
            // A missing is-present expression means the element is treated as present.
            return true;
        }

        // Evaluate the expression
        return evaluateAsBoolean(context, avroLocation, expression, SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
    }

    protected String getUtilExpression(Schema schema) {
        return getExpression(schema, SchemaExpressionConstants.ExpressionProperty.UTIL);
    }

    protected String getIsPresentExpression(Schema schema) {
        return getExpression(schema, SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
    }

    protected String getExpression(Schema schema, SchemaExpressionConstants.ExpressionProperty exprProp) {
        // Type wrappers carry no expression of their own, so the lookup recurses into the wrapped
        // schema until a non-wrapper is reached.
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            Schema unwrappedSchema = AvroSchemaUtils.unwrapSchema(schema);
            return getExpression(unwrappedSchema, exprProp);
        }

        return AvroSchemaUtils.getExpressionProperty(schema, exprProp);
    }

    @Override
    public void endDocument() throws SAXException {
        // The interpreter is cleaned up before the superclass finishes the document.
        _exprInterpreter.cleanUp();
        super.endDocument();
    }
}
