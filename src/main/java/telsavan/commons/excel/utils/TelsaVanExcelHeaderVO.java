/*
 * Mutable holder describing one spreadsheet column: its position, name, protection and hidden
 * flags, a type string, an array of options and a validation VO. The first four fields match the
 * members of the XLSColumn annotation.
 */
package telsavan.commons.excel.utils;

import java.util.Arrays;

public class TelsaVanExcelHeaderVO {
	private int position;
	private String columnName;
	private boolean isProtected;
	private boolean isHidden;
	private String columnType;
	/**
	 * The array is stored and returned as given, not copied, so the caller and this object share
	 * the same array.
	 */
	private String[] columnOptionsArray;
	
	/**
	 * Left out of toString, so printed headers show no validation rules.
	 */
	private TelsaVanExcelValidationVO validationVO;
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public boolean isProtected() {
		return isProtected;
	}
	public void setProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}
	public boolean isHidden() {
		return isHidden;
	}
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	public String getColumnType() {
		return columnType;
	}
	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}
	public String[] getColumnOptionsArray() {
		return columnOptionsArray;
	}
	public void setColumnOptionsArray(String[] columnOptionsArray) {
		this.columnOptionsArray = columnOptionsArray;
	}
	public TelsaVanExcelValidationVO getValidationVO() {
		return validationVO;
	}
	public void setValidationVO(TelsaVanExcelValidationVO validationVO) {
		this.validationVO = validationVO;
	}
	@Override
	public String toString() {
		// Arrays.toString prints the options element by element, and prints "null" when no array
		// was set.
		return "TelsaVanExcelHeaderVO [columnName=" + columnName + ", columnOptionsArray="
				+ Arrays.toString(columnOptionsArray) + ", columnType=" + columnType + ", isHidden=" + isHidden
				+ ", isProtected=" + isProtected + ", position=" + position + "]";
	}
	
	
}
