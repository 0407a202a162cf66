/*
 * Parses the value as a double and checks it against inclusive bounds. Either bound may be null,
 * which leaves that side open.
 */
package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class NumberRangeValidationStrategy implements ValidationStrategy {
	private Double minValue = null;
	private Double maxValue = null;

	@Override
	public String toString() {
		return "Number Range";
	}

	public NumberRangeValidationStrategy(Double minValue, Double maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		Double parsedValue = null;
		try {
			parsedValue = Double.parseDouble(value);
		} catch (Exception e) {
			throw new TelsaVanExcelValidationException("Expected value is a Decimal Fraction");
		}
		String message = null;
		// With both bounds set, this one message is used for a breach on either side; with only
		// one bound set, the message names just that side.
		if (minValue != null && maxValue != null) {
			message = "Value should be between " + minValue + " and " + maxValue;
		}

		// The bounds are inclusive: with min 1.0 and max 10.0, the values 1 and 10 pass, and 0.5
		// fails with "Value should be between 1.0 and 10.0".
		if (minValue != null && parsedValue != null && parsedValue < minValue) {
			if (message == null) {
				message = "Value should not be less than " + minValue;
			}
			throw new TelsaVanExcelValidationException(message);
		}

		if (maxValue != null && parsedValue != null && parsedValue > maxValue) {
			if (message == null) {
				message = "Value should not be more than " + maxValue;
			}
			throw new TelsaVanExcelValidationException(message);
		}
	}
}
