package org.talend.transform.dataquality.datamasking.functions;

/**
 * Class implements computing financial credit card number masking operation 
 * 
 */
public class GenerateCreditCardLong extends GenerateCreditCardSimple<Long> {

	private static final long serialVersionUID = 7201691028765322530L;

    @Override
    protected Long doGenerateMaskedField(Long inputOrNull) {
		// The input is ignored; generateCreditCard() must run first because it sets the number
		// returned below.
		generateCreditCard();
		return number;
	}

}
