/*
 * Drives the engine configured from employees.xml through its main paths: loading the config four
 * ways, writing a template, reading it back with validation, and producing the error workbook. A
 * written sheet has a zero-height row 0 with a non-empty first cell, headers on row 1 and data
 * from row 2. A read rejects a file whose row 0 or headers were changed; otherwise it checks each
 * condition and, on failure, marks the kept workbook with comments and FAILED status text. Other
 * tests cover plain uploads, cells marked from outside after a write, a column added at run time
 * and a workbook built sheet by sheet.
 */
package telsavan.commons.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static telsavan.commons.excel.XLSTestSupport.assertValidationFails;
import static telsavan.commons.excel.XLSTestSupport.comment;
import static telsavan.commons.excel.XLSTestSupport.list;
import static telsavan.commons.excel.XLSTestSupport.listsAt;
import static telsavan.commons.excel.XLSTestSupport.open;
import static telsavan.commons.excel.XLSTestSupport.save;
import static telsavan.commons.excel.XLSTestSupport.saveUpload;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telsavan.commons.excel.utils.TelsaVanExcelCellVO;
import telsavan.commons.excel.utils.TelsaVanExcelException;
import telsavan.commons.excel.utils.TelsaVanExcelRowObject;
import telsavan.commons.excel.utils.TelsaVanExcelSheetVO;

public class XLSEngineXmlTest {
	private static final String CONFIG = "src/test/resources/employees.xml";
	/**
	 * Only the seven data columns; the written sheet also has a hidden column 7 and "UPLOAD
	 * STATUS" at column 8, which is why a read row holds nine cells.
	 */
	private static final String[] COLUMNS = { "ID", "Name", "Joined", "Grade", "Salary", "Host", "Active" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static TelsaVanExcelRowObject row(String... values) {
		return XLSTestSupport.row(COLUMNS, values);
	}

	/**
	 * Passes every condition, so a read of it raises no validation error.
	 */
	private static TelsaVanExcelRowObject goodRow() {
		return row("1000", "Asha", "2024-01-15", "A", "2500", "10.0.0.1", "true");
	}

	private File write(XLSEngine engine, TelsaVanExcelRowObject... rows) throws Exception {
		File file = folder.newFile();
		engine.writeExcelFile(file, Arrays.asList(rows));
		return file;
	}

	@Test
	public void loadsConfigFromPathFileUriAndElement() throws Exception {
		// The first spreadsheet element of the parsed config is the fourth way to build an engine;
		// the loop writes an empty template from each source and expects the same sheet name and
		// status header.
		SpreadsheetElement element = TelsavanWorkbookDocument.Factory.parse(new File(CONFIG)).getTelsavanWorkbook()
				.getSpreadsheetArray(0);
		for (XLSEngine engine : new XLSEngine[] { new XLSEngine(CONFIG), new XLSEngine(new File(CONFIG)),
				new XLSEngine(new File(CONFIG).toURI()), new XLSEngine(element) }) {
			HSSFSheet sheet = open(write(engine)).getSheetAt(0);
			assertEquals("Employees", sheet.getSheetName());
			assertEquals("UPLOAD STATUS", sheet.getRow(1).getCell(8).getStringCellValue());
		}
	}

	@Test
	public void writesWatermarkHeadersAndTypedData() throws Exception {
		TelsaVanExcelRowObject first = goodRow();
		first.getRowData().get("Name").setValueList(list("Asha", "Ravi"));
		HSSFSheet sheet = open(write(new XLSEngine(CONFIG), first)).getSheetAt(0);

		assertTrue(sheet.getRow(0).getZeroHeight());
		assertFalse(sheet.getRow(0).getCell(0).getStringCellValue().isEmpty());
		HSSFRow headers = sheet.getRow(1);
		for (int i = 0; i < COLUMNS.length; i++) {
			assertEquals(COLUMNS[i], headers.getCell(i).getStringCellValue());
		}
		assertEquals("Employee number", comment(sheet, 1, 0));
		assertTrue(sheet.isColumnHidden(7));
		assertTrue(sheet.getColumnStyle(0).getLocked());
		assertFalse(sheet.getColumnStyle(1).getLocked());
		// Grade's configured list reaches rows well below the data, row 500 here, so rows typed in
		// later get the drop-down too.
		assertTrue(listsAt(sheet, 500, 3).contains("A,B"));

		HSSFRow data = sheet.getRow(2);
		assertEquals(1000.0, data.getCell(0).getNumericCellValue(), 0);
		// The locked ID cell gets a one-item list of its own value, while Name gets the value list
		// set on its cell.
		assertEquals(list("1000"), listsAt(sheet, 2, 0));
		assertEquals(list("Asha,Ravi"), listsAt(sheet, 2, 1));
		assertTrue(DateUtil.isCellDateFormatted(data.getCell(2)));
		// Joined is written as a date-formatted number, not as text.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-15"), data.getCell(2).getDateCellValue());
	}

	@Test
	public void readsBackWhatItWrote() throws Exception {
		XLSEngine engine = new XLSEngine(CONFIG);
		List<TelsaVanExcelRowObject> rows = engine.readExcelFile(write(engine, goodRow()));

		assertEquals(1, rows.size());
		Map<String, TelsaVanExcelCellVO> cells = rows.get(0).getRowData();
		assertEquals(9, cells.size());
		assertEquals("1000", cells.get("ID").getValue());
		// A date cell reads back as yyyy-MM-dd HH:mm:ss and a whole number without a decimal part.
		assertEquals("2024-01-15 00:00:00", cells.get("Joined").getValue());
		assertEquals("2500", cells.get("Salary").getValue());
		assertEquals(2, cells.get("Host").getRowIndex());
	}

	@Test
	public void readMarksEachFailedConditionAndSkipsBlankRows() throws Exception {
		XLSEngine engine = new XLSEngine(CONFIG);
		// Row 2 fails ID, Name, Salary, Host and Active; the all-blank row 3 is skipped, so it
		// gets no comment and an empty status; row 4 fails only Name (15 characters against 10)
		// and Salary (50 is below 100).
		File file = write(engine, row("12.5", "", "", "A", "abc", "1.2.3.256", "yes"), row("", "", "", "", "", "", ""),
				row("7", "Longer than ten", "", "B", "50", "1.2.3.4", "true"));
		assertValidationFails(engine, file);
		HSSFSheet sheet = open(engine.getErrorWorkbook(folder.newFile())).getSheetAt(0);

		assertEquals("Expected value is an Integer", comment(sheet, 2, 0));
		assertEquals("This is a Required information", comment(sheet, 2, 1));
		assertEquals("Expected value is a Decimal Fraction", comment(sheet, 2, 4));
		assertEquals("Expected value is an IP Address", comment(sheet, 2, 5));
		assertEquals("Expected values are either 'true' or 'false' ", comment(sheet, 2, 6));
		assertEquals("Maximum characters allowed are 10", comment(sheet, 4, 1));
		assertEquals("Value should be between 100.0 and 9000.0", comment(sheet, 4, 4));
		assertNull(sheet.getRow(4).getCell(5).getCellComment());
		assertEquals("FAILED", sheet.getRow(2).getCell(8).getStringCellValue());
		assertEquals("FAILED", sheet.getRow(4).getCell(8).getStringCellValue());
		assertEquals("", sheet.getRow(3).getCell(8).getStringCellValue());
		assertNull(sheet.getRow(3).getCell(1).getCellComment());

		// The no-argument form returns a temporary file, which is deleted here so the test leaves
		// nothing behind.
		File temporary = engine.getErrorWorkbook();
		assertTrue(temporary.delete());
	}

	@Test
	public void errorWorkbookNeedsShowErrorOn() throws Exception {
		SpreadsheetElement element = TelsavanWorkbookDocument.Factory.parse(new File(CONFIG)).getTelsavanWorkbook()
				.getSpreadsheetArray(0);
		// With ShowError OFF a failed read still throws, but no error workbook is produced.
		element.setShowError(SpreadsheetElement.ShowError.OFF);
		XLSEngine engine = new XLSEngine(element);
		assertValidationFails(engine, write(engine, row("", "", "", "", "", "", "yes")));
		assertNull(engine.getErrorWorkbook(folder.newFile()));
	}

	@Test
	public void readRejectsFilesItDidNotWriteOrWithOtherHeaders() throws Exception {
		XLSEngine engine = new XLSEngine(CONFIG);
		File file = write(engine, goodRow());
		HSSFWorkbook workbook = open(file);
		workbook.getSheetAt(0).getRow(1).getCell(1).setCellValue("Surname");
		save(workbook, file);
		assertReadFails(engine, file, "Column name mismatch");

		// The header still reads "Surname", yet only the watermark message is reported.
		workbook.getSheetAt(0).getRow(0).getCell(0).setCellValue("copy");
		save(workbook, file);
		assertReadFails(engine, file, file.getAbsolutePath() + " is NOT a genuine TelsaVan Excel file");
	}

	private static void assertReadFails(XLSEngine engine, File file, String message) throws Exception {
		try {
			engine.readExcelFile(file);
			fail("read should fail");
		} catch (TelsaVanExcelException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void plainUploadReturnsSheetRowsAndWritesStatusHeader() throws Exception {
		File file = folder.newFile();
		String[] header = { "ID", "Name", "Joined", "Grade", "Salary", "Host", "Active", "Note", "UPLOAD STATUS" };
		// ID is a numeric cell on the first data row and missing on the second; the extra Notes
		// sheet is moved first, so the engine must find Employees by name.
		saveUpload(file, header, new Object[] { 1000 }, new Object[] { null, "Ravi" });
		HSSFWorkbook upload = open(file);
		upload.createSheet("Notes").createRow(0).createCell(0).setCellValue("read me first");
		upload.setSheetOrder("Notes", 0);
		save(upload, file);

		XLSEngine engine = new XLSEngine(CONFIG);
		List<TelsaVanExcelRowObject> rows = engine.readExcelFile(file, true, 9);
		assertEquals("1000", rows.get(0).getRowData().get("ID").getValue());
		assertEquals("Ravi", rows.get(1).getRowData().get("Name").getValue());
		// The existing "UPLOAD STATUS" at column 8 is not reused; a new one goes at column 9, the
		// column count passed to the read.
		assertEquals("UPLOAD STATUS", open(file).getSheet("Employees").getRow(0).getCell(9).getStringCellValue());

		for (TelsaVanExcelRowObject row : rows) {
			// The ID entry carries its sheet row even where the upload had no ID cell, so rows 1
			// and 2 under the row-0 header are marked.
			engine.setCellErrorTextExternally(row.getRowData().get("ID").getRowIndex(), 8, "FAILED");
		}
		HSSFSheet marked = open(engine.getErrorWorkbook(folder.newFile())).getSheet("Employees");
		assertEquals("FAILED", marked.getRow(1).getCell(8).getStringCellValue());
		assertEquals("FAILED", marked.getRow(2).getCell(8).getStringCellValue());
	}

	@Test
	public void plainUploadReadsDecimalsAsTyped() throws Exception {
		File file = folder.newFile();
		saveUpload(file, new String[] { "N0", "N1", "N2", "N3", "N4" }, new Object[] { 12.3, 19.99, 0.1, 1000, -2.5 });

		// Headers are not checked, so names absent from the config are read; each number comes
		// back as typed, 1000 without ".0".
		Map<String, TelsaVanExcelCellVO> cells = new XLSEngine(CONFIG).readExcelFile(file, false, 5).get(0).getRowData();
		String[] expected = { "12.3", "19.99", "0.1", "1000", "-2.5" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], cells.get("N" + i).getValue());
		}
	}

	@Test
	public void numericColumnStoresTheTypedDecimal() throws Exception {
		TelsaVanExcelRowObject row = goodRow();
		row.getRowData().get("ID").setValue("12.3");
		HSSFSheet sheet = open(write(new XLSEngine(CONFIG), row)).getSheetAt(0);
		// The integer column stores 12.3 unchanged, and the write raises no Integer error.
		assertEquals(12.3, sheet.getRow(2).getCell(0).getNumericCellValue(), 0);
	}

	@Test
	public void marksCellsFromOutsideAfterWrite() throws Exception {
		XLSEngine engine = new XLSEngine(CONFIG);
		write(engine, goodRow());
		// The engine keeps the workbook of its last write, so these calls edit it in memory until
		// getErrorWorkbook saves it; a value at column 9 creates a cell past the last column.
		engine.setCellCommentExternally(2, 1, "Check the name");
		engine.setCellErrorTextExternally(2, 6, "FAILED");
		engine.setCellValueExternally(2, 1, "Asha K");
		engine.setCellValueExternally(2, 9, "new cell");

		HSSFSheet sheet = open(engine.getErrorWorkbook(folder.newFile())).getSheetAt(0);
		assertEquals("Check the name", comment(sheet, 2, 1));
		assertEquals("Asha K", sheet.getRow(2).getCell(1).getStringCellValue());
		assertEquals("FAILED", sheet.getRow(2).getCell(6).getStringCellValue());
		// Error text is written with fill colour index 13; the annotated upload test checks that
		// the status header lacks it.
		assertEquals(13, sheet.getRow(2).getCell(6).getCellStyle().getFillForegroundColor());
		assertEquals("new cell", sheet.getRow(2).getCell(9).getStringCellValue());
	}

	@Test
	public void dynamicColumnReachesLaterWritesAndReads() throws Exception {
		XLSEngine engine = new XLSEngine(CONFIG);
		write(engine);
		// Added after a write, the column must still appear in later writes at column 9 and be
		// checked by later reads; XYZ breaks its two-character limit.
		engine.addColumnDynamically("Code", false, false, Collections.singleton("XY"),
				Collections.singletonMap(ConditionElement.Name.MAXLENGTH, Collections.singletonMap("maxlength", "2")));
		String[] columns = Arrays.copyOf(COLUMNS, COLUMNS.length + 1);
		columns[COLUMNS.length] = "Code";
		File file = write(engine, XLSTestSupport.row(columns, "1", "Asha", "", "A", "2500", "10.0.0.1", "true", "XYZ"));

		HSSFSheet sheet = open(file).getSheetAt(0);
		assertEquals("Code", sheet.getRow(1).getCell(9).getStringCellValue());
		assertTrue(listsAt(sheet, 100, 9).contains("XY"));
		// Adding the column keeps the configured comment on ID's header.
		assertEquals("Employee number", comment(sheet, 1, 0));
		assertValidationFails(engine, file);
		assertEquals("Maximum characters allowed are 2",
				comment(open(engine.getErrorWorkbook(folder.newFile())).getSheetAt(0), 2, 9));
	}

	@Test
	public void writesWorkbookOfSeveralSheets() throws Exception {
		XLSEngine engine = new XLSEngine(CONFIG);
		TelsaVanExcelSheetVO data = new TelsaVanExcelSheetVO();
		data.setSheetName("Employees");
		TelsaVanExcelSheetVO lists = new TelsaVanExcelSheetVO();
		lists.setSheetName("Lists");
		lists.setHidden(true);
		// Builds the workbook step by step instead of calling writeExcelFile: two sheets with
		// Lists hidden, the host values in Lists column A, a workbook name Hosts for them, and a
		// Hosts list validation on Employees column 5, which the asserts find on rows 2 and 3.
		engine.createWorkBookAndSheet(Arrays.asList(data, lists));
		engine.populateHiddenSheet("Lists", list("10.0.0.1", "10.0.0.2"));
		engine.attachReferFormulaToWorkBook("Hosts", "Lists!$A$1:$A$2");
		engine.addDataValidation("Employees", "Hosts", 2, 5, 2);
		TelsaVanExcelRowObject first = goodRow();
		first.getRowData().get("Host").setValueList(list("10.0.0.1", "10.0.0.2"));
		// Marked as a custom list column, Host keeps only the Hosts validation; its own value list
		// gets no explicit drop-down, unlike Name's.
		first.getRowData().get("Host").setCustomListColumn(true);
		first.getRowData().get("Name").setValueList(list("Asha", "Ravi"));
		File file = folder.newFile();
		engine.populateData(file, "Employees", Arrays.asList(first), false);

		HSSFWorkbook workbook = open(file);
		assertTrue(workbook.isSheetHidden(1));
		assertEquals("10.0.0.2", workbook.getSheet("Lists").getRow(1).getCell(0).getStringCellValue());
		assertEquals("Lists!$A$1:$A$2", workbook.getName("Hosts").getRefersToFormula());
		HSSFSheet sheet = workbook.getSheet("Employees");
		assertEquals("Asha", sheet.getRow(2).getCell(1).getStringCellValue());
		assertEquals(list("Hosts"), listsAt(sheet, 2, 5));
		assertEquals(list("Hosts"), listsAt(sheet, 3, 5));
		assertEquals(list("Asha,Ravi"), listsAt(sheet, 2, 1));
		// A fresh engine accepts the file, so this route also writes the watermark and headers
		// that reads check.
		assertEquals(1, new XLSEngine(CONFIG).readExcelFile(file).size());
	}
}
