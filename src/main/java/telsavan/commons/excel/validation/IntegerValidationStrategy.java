/*
 * Accepts numeric text whose value fits in an int once trailing zeros are removed.
 */
package telsavan.commons.excel.validation;

import java.math.BigDecimal;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class IntegerValidationStrategy implements ValidationStrategy {
	@Override
	public String toString() {
		return "Integer";
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		try {
			// "12.00" strips to "12" and passes; "12.5" stays "12.5" and fails parseInt;
			// "3000000000" overflows int and fails.
			Integer.parseInt(new BigDecimal(value).stripTrailingZeros().toPlainString());
		} catch (Exception e) {
			throw new TelsaVanExcelValidationException("Expected value is an Integer");
		}
	}
}
