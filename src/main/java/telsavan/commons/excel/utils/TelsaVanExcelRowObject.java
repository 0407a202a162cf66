/*
 * Keeps one row's cells keyed by column name, in the order they were added, because it uses a
 * LinkedHashMap.
 */
package telsavan.commons.excel.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class TelsaVanExcelRowObject {
	private Map<String, TelsaVanExcelCellVO> rowDataMap = null;

	public TelsaVanExcelRowObject() {
		rowDataMap = new LinkedHashMap<>();
	}

	public void addRowItem(String columnName, TelsaVanExcelCellVO cellValue) {
		// A repeated column name replaces the earlier cell but keeps that column's original place
		// in the order.
		rowDataMap.put(columnName, cellValue);
	}

	public Map<String, TelsaVanExcelCellVO> getRowData() {
		// Returns a shallow copy, so callers cannot change this row's map, though they share the
		// cell objects.
		return new LinkedHashMap<>(rowDataMap);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TelsaVanExcelRowObject [");
		if (rowDataMap != null) {
			builder.append("rowDataMap=" + rowDataMap);
		}
		builder.append("]\n");
		return builder.toString();
	}

}
