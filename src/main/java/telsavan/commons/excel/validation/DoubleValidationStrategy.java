/*
 * Accepts any string that Double.parseDouble can read, so values like "NaN", "1e3" or " 2.5 "
 * pass.
 */
package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class DoubleValidationStrategy implements ValidationStrategy {
	@Override
	public String toString() {
		return "Double";
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		try {
			Double.parseDouble(value);
		} catch (Exception e) {
			throw new TelsaVanExcelValidationException("Expected value is a Decimal Fraction");
		}
	}
}
