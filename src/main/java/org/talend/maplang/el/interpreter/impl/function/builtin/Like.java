package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.DselFunctionCategory;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * SQL-like pattern match, written {@code like(value, pattern)} or {@code value like pattern}: in
 * the pattern, % stands for any run of characters (even empty), _ for exactly one character, and a
 * backslash makes the next character literal. The whole value must match; case matters.
 */
public class Like extends AbstractExprLangFunction implements CustomOpFunction {

    public static final String NAME = "like";

    public static final String[] OPERATORS = new String[] { "like" };

    private static final String[] ARGS_TYPES = new String[] { "string", "string" };

    public Like() {
        super(NAME, RESULT_BOOLEAN_CLASS, 2, ARGS_TYPES);
    }

    @Override
    public String getDefaultCategory() {
        return DselFunctionCategory.STRING;
    }

    @Override
    public Kind getKind() {
        return Kind.BINARY;
    }

    @Override
    public String getOperator(int position) {
        return OPERATORS[position];
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        try {
            return like(parms[0], parms[1]);
        } catch (ExprValueException e) {
            throw new ExprLangFunctionException(e.getMessage(), e);
        }
    }

    /**
     * Values other than strings are matched through their text (as stringValue gives it).
     *
     * @throws ExprValueException when the value or the pattern is null, or of an unsupported class
     */
    public static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            throw new ExprValueException(Messages.getMessage("ExprValue.nullOperandInComparison"));
        }
        String text = new ExprValueImpl(value).stringValue();
        String likePattern = new ExprValueImpl(pattern).stringValue();
        return Pattern.compile(toRegex(likePattern), Pattern.DOTALL).matcher(text).matches();
    }

    private static String toRegex(String likePattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < likePattern.length(); i++) {
            char c = likePattern.charAt(i);
            if (c == '\\' && i + 1 < likePattern.length()) {
                literal.append(likePattern.charAt(++i));
            } else if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }
}
