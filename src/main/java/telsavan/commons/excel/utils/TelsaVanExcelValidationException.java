package telsavan.commons.excel.utils;

/**
 * Subclass of TelsaVanExcelException, so a catch of the base type also catches validation
 * failures.
 */
public class TelsaVanExcelValidationException extends TelsaVanExcelException {

	private static final long serialVersionUID = -1625785294175814690L;

	public TelsaVanExcelValidationException(String msg) {
		super(msg);
	}

}
