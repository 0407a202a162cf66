package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public class IpaddressValidationStrategy implements ValidationStrategy {
	@Override
	public String toString() {
		return "IP Address";
	}

	@Override
	public void validate(final String value) throws TelsaVanExcelValidationException {
		try {
			String[] parts = value.split("\\.", -1);
			if (parts.length != 4) {
				throw new NumberFormatException();
			}
			for (String part : parts) {
				if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
					throw new NumberFormatException();
				}
			}
		} catch (Exception e) {
			throw new TelsaVanExcelValidationException("Expected value is an IP Address");
		}
	}
}
