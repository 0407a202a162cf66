/*
 * Accepts only a dotted IPv4 address of exactly four parts, each 0 to 255, and rejects null.
 */
package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class IpaddressValidationStrategy implements ValidationStrategy {
	/** One part of a dotted IPv4 address: 0 to 255. */
	private static final String PART = "(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])";

	@Override
	public String toString() {
		return "IP Address";
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		if (value == null || !value.matches(PART + "(\\." + PART + "){3}")) {
			throw new TelsaVanExcelValidationException("Expected value is an IP Address");
		}
	}
}
