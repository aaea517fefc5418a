/*
 * Holds the characters and strings that define path syntax. HPathParser reads the step separator,
 * both dimension delimiters and the escape character from it as it scans each character. All
 * fields are final and set once, so an instance never changes after construction; the no-argument
 * constructor gives the grammar described below.
 */
package org.talend.maplang.hpath;

public class HPathConfig {
	/*********************
	 * Path syntax rules *
	
Path = Step [ StepSeparator Step ]...
     
Step = StepName[DimensionDelim   DimensionValue  DimensionDelim]...

StepName =  Character[Character]...   // excluding unescaped DimensionStartDelim

StepSeparator = '.'

DimensionStartDelim = '['

DimensionEndDelim = ']'

DimensionValue = Character[Character]...   // excluding unescaped DimensionEndDelim
                         
                         ****************/
	
	
	private static final char   DEFAULT_STEP_SEPARATOR            = '.';
	private static final char   DEFAULT_DIMENSION_START_DELIM     = '[';
	private static final char   DEFAULT_DIMENSION_END_DELIM       = ']';
	private static final char   DEFAULT_ESCAPE_CHAR               = '\\';
	/**
	 * These are Strings rather than chars, so the all-items symbol and the range separator may
	 * span several characters, as the default ".." does.
	 */
	private static final String DEFAULT_ALL_ITEMS_SYMBOL          = "*";
	private static final String DEFAULT_ITEMS_RANGE_SEPARATOR     = "..";

	
	private final char _stepSeparator;
	private final char _dimStartDelim;
	private final char _dimEndDelim;
	private final String _dimAllItemsSymbol;
	private final String _dimItemsRangeSeparator;
	private final char _escapeChar;
	
	public HPathConfig() {
		this(DEFAULT_STEP_SEPARATOR, DEFAULT_DIMENSION_START_DELIM, DEFAULT_DIMENSION_END_DELIM, DEFAULT_ALL_ITEMS_SYMBOL, DEFAULT_ITEMS_RANGE_SEPARATOR, DEFAULT_ESCAPE_CHAR);
	}
	
	/**
	 * No checks are made, so nulls and clashing characters are stored as given. If the step
	 * separator equals the escape character, HPathParser tests for the separator first when
	 * splitting steps, so that character always splits.
	 */
	public HPathConfig(char stepSeparator, char dimStartDelim, char dimEndDelim, String dimAllItemsSymbol, String dimItemsRangeSeparator, char escapeChar) {
		_stepSeparator = stepSeparator;
		_dimStartDelim = dimStartDelim;
		_dimEndDelim = dimEndDelim;
		_dimAllItemsSymbol = dimAllItemsSymbol;
		_dimItemsRangeSeparator = dimItemsRangeSeparator;
		_escapeChar = escapeChar;
	}

	public char getStepSeparator() {
		return _stepSeparator;
	}

	public char getDimStartDelim() {
		return _dimStartDelim;
	}

	public char getDimEndDelim() {
		return _dimEndDelim;
	}

	public String getDimAllItemsSymbol() {
		return _dimAllItemsSymbol;
	}

	public String getDimItemsRangeSeparator() {
		return _dimItemsRangeSeparator;
	}

	public char getEscapeChar() {
		return _escapeChar;
	}
}
