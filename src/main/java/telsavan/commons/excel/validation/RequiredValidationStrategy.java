/*
 * Rejects null and the empty string; whitespace-only values such as " " pass, because isEmpty
 * checks only the length.
 */
package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class RequiredValidationStrategy implements ValidationStrategy {

	@Override
	public String toString() {
		return "Required";
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		if (value == null || value.isEmpty()) {
			throw new TelsaVanExcelValidationException("This is a Required information");
		}

	}

}
