/*
 * Holds one cell's text and position as passed to and from the engine: writes take the value, and
 * reads fill in the indexes, e.g. row 2 for the first data row of a written template.
 */
package telsavan.commons.excel.utils;

import java.util.List;

/**
 * One cell of a row: its text and 0-based sheet position, with an optional list of values offered
 * as the cell's drop-down.
 */
public class TelsaVanExcelCellVO {
	private String value;
	private int rowIndex;
	private int columnIndex;
	private List<String> valueList;
	/**
	 * When true, as for the Host cell in the several-sheet test, the cell's own value list is not
	 * written as a drop-down; the named list set up for that column is used instead.
	 */
	private boolean customListColumn;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int getRowIndex() {
		return rowIndex;
	}
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	public int getColumnIndex() {
		return columnIndex;
	}
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	public List<String> getValueList() {
		return valueList;
	}
	public void setValueList(List<String> valueList) {
		this.valueList = valueList;
	}
	public boolean isCustomListColumn() {
		return customListColumn;
	}
	public void setCustomListColumn(boolean customListColumn) {
		this.customListColumn = customListColumn;
	}
	@Override
	public String toString() {
		return "TelsaVanExcelCellVO [value=" + value + ", rowIndex=" + rowIndex + ", columnIndex=" + columnIndex
				+ ", valueList=" + valueList + ", customListColumn=" + customListColumn + "]";
	}
}
