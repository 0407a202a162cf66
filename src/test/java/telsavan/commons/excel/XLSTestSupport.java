/*
 * Test helpers shared by the engine tests: they build rows keyed by column name for writes, save
 * and reopen HSSF workbooks, and read back comments and list validations so assertions can compare
 * what the engine wrote.
 */
package telsavan.commons.excel;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

import telsavan.commons.excel.utils.TelsaVanExcelCellVO;
import telsavan.commons.excel.utils.TelsaVanExcelRowObject;
import telsavan.commons.excel.utils.TelsaVanExcelValidationException;

/**
 * Builds rows for the engine and reads back with POI what it wrote.
 */
final class XLSTestSupport {

	private XLSTestSupport() {
	}

	/**
	 * values needs at least as many entries as columns, or indexing throws; only each cell's value
	 * is set, and its indexes stay 0.
	 */
	static TelsaVanExcelRowObject row(String[] columns, String... values) {
		TelsaVanExcelRowObject row = new TelsaVanExcelRowObject();
		for (int i = 0; i < columns.length; i++) {
			TelsaVanExcelCellVO cell = new TelsaVanExcelCellVO();
			cell.setValue(values[i]);
			row.addRowItem(columns[i], cell);
		}
		return row;
	}

	static HSSFWorkbook open(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in);
		}
	}

	/**
	 * Only a TelsaVanExcelValidationException passes; a normal return fails the test and any other
	 * exception propagates.
	 */
	static void assertValidationFails(XLSEngine engine, File file) throws Exception {
		try {
			engine.readExcelFile(file);
			fail("validation should fail");
		} catch (TelsaVanExcelValidationException expected) {
		}
	}

	static void save(HSSFWorkbook workbook, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
	}

	/**
	 * Saves a one-sheet upload named as the config's spreadsheet, a row per array; a value is text,
	 * a number, or null for no cell.
	 */
	static void saveUpload(File file, Object[]... rows) throws IOException {
		HSSFWorkbook upload = new HSSFWorkbook();
		HSSFSheet sheet = upload.createSheet("Employees");
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				// Numbers are stored as doubles, so 1000 becomes 1000.0 in the cell; any other
				// non-null value must be a String, or the cast throws.
				if (rows[r][c] instanceof Number) {
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
				} else if (rows[r][c] != null) {
					row.createCell(c).setCellValue((String) rows[r][c]);
				}
			}
		}
		save(upload, file);
	}

	static String comment(HSSFSheet sheet, int row, int column) {
		// A missing row, cell or comment throws NullPointerException, which fails the calling
		// test.
		return sheet.getRow(row).getCell(column).getCellComment().getString().getString();
	}

	/** Each list validation that covers the cell: its formula, or its values joined by commas. */
	static List<String> listsAt(HSSFSheet sheet, int row, int column) {
		List<String> lists = new ArrayList<>();
		for (HSSFDataValidation validation : sheet.getDataValidations()) {
			for (CellRangeAddress range : validation.getRegions().getCellRangeAddresses()) {
				// A cell in several regions of one validation is counted once per region.
				if (range.isInRange(row, column)) {
					String[] values = validation.getConstraint().getExplicitListValues();
					// List values are null for formula lists such as a named range, so the formula
					// text, e.g. Hosts, is returned instead.
					lists.add(values == null ? validation.getConstraint().getFormula1() : String.join(",", values));
				}
			}
		}
		return lists;
	}

	static List<String> list(String... values) {
		// Arrays.asList gives a fixed-size list, which is enough for equality checks against
		// listsAt.
		return Arrays.asList(values);
	}
}
