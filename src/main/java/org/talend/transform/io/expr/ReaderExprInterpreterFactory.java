package org.talend.transform.io.expr;

/**
 * Creates the interpreter of the schema expressions a reader evaluates.
 * <p>
 * Expressions are written in the expression language as they are. An operand is referred to by
 * the Avro names of the fields from the root schema down to it, separated by dots: the operand at
 * avro location "/Order/header/type" is "Order.header.type".
 */
public class ReaderExprInterpreterFactory {

    private ReaderExprInterpreterFactory() {
    }

    public static ReaderExprInterpreter create() {
        return new ReaderExprInterpreterImpl();
    }

    private static class ReaderExprInterpreterImpl extends AbstractReaderExprInterpreter {

        @Override
        public String convertToDSELExpression(String expression) {
            return expression;
        }

        /**
         * "/a/b/c" gives "a.b.c".
         */
        @Override
        public String convertToHpath(String avroloc) {
            String path = avroloc.startsWith("/") ? avroloc.substring(1) : avroloc;
            return path.replace('/', '.');
        }
    }
}
