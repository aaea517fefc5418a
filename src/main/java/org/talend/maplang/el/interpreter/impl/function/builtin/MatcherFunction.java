/*
 * Base for regex functions that build a java.util.regex.Matcher from two to seven arguments:
 * input, regex, then optional case-insensitive, dot-all, timeout, ignore-whitespace and multiline
 * settings. Subclasses call getMatcher with the evaluation context and decide what to do with the
 * matcher; the context-free call is unsupported. Optional arguments are read by fixed index. Each
 * one is honoured only when the argument list reaches it and it has a value.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

public abstract class MatcherFunction extends AbstractExprLangFunction {

  private static int INPUT_INDEX = 0;

  private static int REGEX_INDEX = 1;

  private static int CASE_INSENSITIVE_INDEX = 2;

  private static int DOTALL_INDEX = 3;

  private static int TIMEOUT_INDEX = 4;

  private static int IGNORE_WHITE_SPACE_INDEX = 5;

  private static int MULTILINE_INDEX = 6;

  /**
   * Classes accepted for the boolean option arguments, which booleanValue then converts.
   */
  public Class<?>[] EXPECTED_CLASSES = { Boolean.class, String.class, Number.class, byte[].class };

  /**
   * One type name per position, in the same order as the index constants. Two arguments are
   * required and up to seven are allowed.
   */
  private static final String[] ARGS_TYPES = new String[] { "string", "string", "boolean", "boolean", "number", "boolean", "boolean" };

  protected MatcherFunction(String name) {
    super(name, RESULT_BOOLEAN_CLASS, 2, 7, ARGS_TYPES);
  }

  protected Matcher getMatcher(ExprLangContext context, Object... parms) {
    checkNbrOfArguments(parms, 2, 7);

    // A missing input yields null instead of a matcher, so callers must check for it.
    if (!hasValue(context, parms[INPUT_INDEX])) {
      return null;
    }

    // The timeout index is passed along with the input, so that argument is handled by getInput
    // and never becomes a pattern flag.
    CharSequence input = getInput(context, INPUT_INDEX, TIMEOUT_INDEX, parms);

    // A missing regex falls back to the empty pattern, which matches an empty string at every
    // position.
    String regex = "";
    if (hasValue(context, parms[REGEX_INDEX])) {
      checkArgumentClass(parms, REGEX_INDEX, String.class);
      regex = stringValue(context, parms[REGEX_INDEX]);
    }

    // Flags are OR-ed in one at a time: case-insensitive and multiline both true give
    // CASE_INSENSITIVE | MULTILINE.
    int flags = 0;
    if (parms.length > CASE_INSENSITIVE_INDEX) {
      if (hasValue(context, parms[CASE_INSENSITIVE_INDEX])) {
        checkArgumentClass(parms, CASE_INSENSITIVE_INDEX, EXPECTED_CLASSES);
        if (booleanValue(context, parms[CASE_INSENSITIVE_INDEX])) {
          flags |= Pattern.CASE_INSENSITIVE;
        }
      }
    }

    if (parms.length > DOTALL_INDEX) {
      if (hasValue(context, parms[DOTALL_INDEX])) {
        checkArgumentClass(parms, DOTALL_INDEX, EXPECTED_CLASSES);
        if (booleanValue(context, parms[DOTALL_INDEX])) {
          flags |= Pattern.DOTALL;
        }
      }
    }

    if (parms.length > IGNORE_WHITE_SPACE_INDEX) {
      if (hasValue(context, parms[IGNORE_WHITE_SPACE_INDEX])) {
        checkArgumentClass(parms, IGNORE_WHITE_SPACE_INDEX, EXPECTED_CLASSES);
        if (booleanValue(context, parms[IGNORE_WHITE_SPACE_INDEX])) {
          // Unlike the other options, this one rewrites the regex text instead of setting a flag.
          // Whitespace runs that satisfy the lookahead are deleted before compiling.
          regex = regex.replaceAll("\\s+(?=[^\\[.*?\\]])", "");
        }
      }
    }

    if (parms.length > MULTILINE_INDEX) {
      if (hasValue(context, parms[MULTILINE_INDEX])) {
        checkArgumentClass(parms, MULTILINE_INDEX, EXPECTED_CLASSES);
        if (booleanValue(context, parms[MULTILINE_INDEX])) {
          flags |= Pattern.MULTILINE;
        }
      }
    }

    // An invalid regex makes Pattern.compile throw PatternSyntaxException here.
    Pattern pattern = Pattern.compile(regex, flags);

    return pattern.matcher(input);
  }

  @Override
  public Object call(Object... parms) throws ExprLangFunctionException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
    checkNumberOfArgumentsAndPosition(nbrOfArgs, position);

    // The regex accepts only strings, the timeout position adds number and bytes, and every other
    // position also accepts boolean.
    if (position == REGEX_INDEX) {
      return isOneOfArgTypes(type, "string");
    } else if (position == TIMEOUT_INDEX) {
      return isOneOfArgTypes(type, "string", "number", "bytes");
    } else {
      return isOneOfArgTypes(type, "string", "number", "bytes", "boolean");
    }
  }
}
