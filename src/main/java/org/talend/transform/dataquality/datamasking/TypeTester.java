package org.talend.transform.dataquality.datamasking;

import java.util.Date;

/**
 * Class implements methods identifying data masking value types
 * 
 *
 */
public class TypeTester {

	/**
	 * Identifies expression type
	 * @param x unused parameter to help for function switching
	 * @return type identification code 0
	 */
	public int getType(Integer x) {
		// The overload is picked at compile time from the static argument type; the value, even
		// null, is never read. An int or long argument is boxed to Integer or Long.
		return 0;
	}

	/**
	 * Identifies expression type
	 * @param x unused parameter to help for function switching
	 * @return type identification code 1
	 */
	public int getType(Long x) {
		return 1;
	}

	/**
	 * Identifies expression type
	 * @param x unused parameter to help for function switching
	 * @return type identification code 2
	 */
	public int getType(Float x) {
		return 2;
	}

	/**
	 * Identifies expression type
	 * @param x unused parameter to help for function switching
	 * @return type identification code 3
	 */
	public int getType(Double x) {
		return 3;
	}

	/**
	 * Identifies expression type
	 * @param x unused parameter to help for function switching
	 * @return type identification code 4
	 */
	public int getType(String x) {
		return 4;
	}

	/**
	 * Identifies expression type
	 * @param x unused parameter to help for function switching
	 * @return type identification code 5
	 */
	public int getType(Date x) {
		return 5;
	}

}
