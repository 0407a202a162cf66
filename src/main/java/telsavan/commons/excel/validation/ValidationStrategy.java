/*
 * Single-method contract: validate returns normally for acceptable input and throws otherwise.
 */
package telsavan.commons.excel.validation;

import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

public interface ValidationStrategy {
	void validate(String input) throws TelsaVanExcelValidationException;
}
