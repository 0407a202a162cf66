/*
 * Rejects strings longer than the limit fixed at construction; null passes.
 */
package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class MaxlengthValidationStrategy implements ValidationStrategy {
	private int maxlength = 0;

	@Override
	public String toString() {
		return "Maxlength";
	}

	public MaxlengthValidationStrategy(int maxlength) {
		this.maxlength = maxlength;
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		// Length counts UTF-16 chars: with maxlength 5, "hello" passes and "hello!" fails.
		if (value != null && value.length() > maxlength) {
			throw new TelsaVanExcelValidationException("Maximum characters allowed are " + maxlength);
		}
	}
}
