/*
 * Checked exception that carries only a message; TelsaVanExcelValidationException extends it.
 */
package telsavan.commons.excel.utils;

public class TelsaVanExcelException extends Exception {

	private static final long serialVersionUID = 8817775002685820405L;

	public TelsaVanExcelException(String msg) {
		super(msg);
	}

}
