/*
 * Accepts only the words true or false, in any letter case.
 */
package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class BooleanValidationStrategy implements ValidationStrategy {
	@Override
	public String toString() {
		return "Boolean";
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		// equalsIgnoreCase returns false for null, so a null value fails, as do padded strings
		// such as " true".
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw new TelsaVanExcelValidationException("Expected values are either 'true' or 'false' ");
		}
	}
}
