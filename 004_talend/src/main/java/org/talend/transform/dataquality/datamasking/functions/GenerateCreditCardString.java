package org.talend.transform.dataquality.datamasking.functions;

/**
 * Class implements computing financial credit card number masking operation 
 * 
 *
 */
public class GenerateCreditCardString extends GenerateCreditCardSimple<String> {

	private static final long serialVersionUID = -5085537661042535376L;

    @Override
    protected String doGenerateMaskedField(String inputOrNull) {
		// The input is ignored; the number set by generateCreditCard() is returned in its string
		// form.
		generateCreditCard();
		return String.valueOf(number);
	}

}
