/*
 * Mutable holder for a sheet's name and hidden flag; until set, the name is null and the flag is
 * false.
 */
package telsavan.commons.excel.utils;

public class TelsaVanExcelSheetVO {
	private String sheetName;
	private boolean isHidden;
	

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
}
