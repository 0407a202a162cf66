package telsavan.commons.excel.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telsavan.commons.excel.XLSEngine;
import telsavan.commons.excel.utils.TelsaVanExcelCellVO;
import telsavan.commons.excel.utils.TelsaVanExcelRowObject;
import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

/**
 * Writes a template with two rows from the sample config, reads it back and prints the rows. When
 * the read fails validation, the workbook with its errors marked is saved and its path printed.
 */
public class XLSEngineExample {

	public static void main(String[] args) throws Exception {
		XLSEngine engine = new XLSEngine("src/test/resources/employees.xml");
		List<TelsaVanExcelRowObject> rows = new ArrayList<>();
		rows.add(row("1000", "Asha", "2024-01-15", "A", "2500", "10.0.0.1", "true"));
		rows.add(row("1001", "Ravi", "2023-07-01", "B", "3100", "10.0.0.2", "false"));

		File file = File.createTempFile("employees", ".xls");
		engine.writeExcelFile(file, rows);
		System.out.println("Wrote " + file);

		try {
			for (TelsaVanExcelRowObject row : engine.readExcelFile(file)) {
				System.out.print(row);
			}
		} catch (TelsaVanExcelValidationException e) {
			System.out.println(e.getMessage() + "; errors marked in " + engine.getErrorWorkbook());
		}
	}

	private static TelsaVanExcelRowObject row(String... values) {
		String[] columns = { "ID", "Name", "Joined", "Grade", "Salary", "Host", "Active" };
		TelsaVanExcelRowObject row = new TelsaVanExcelRowObject();
		for (int i = 0; i < columns.length; i++) {
			TelsaVanExcelCellVO cell = new TelsaVanExcelCellVO();
			cell.setValue(values[i]);
			row.addRowItem(columns[i], cell);
		}
		return row;
	}
}
