/*
 * Checks the engine when columns come from annotated interface getters rather than a config file.
 * A template is written from rows keyed by column name, inspected with POI and read back. Failing
 * reads are followed by opening the error workbook to compare the comment on each failing cell.
 * The plain-upload tests save a bare sheet with headers on row 0, then check that a read maps
 * values by header or by annotated position and adds an "UPLOAD STATUS" header.
 */
package telsavan.commons.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static telsavan.commons.excel.XLSTestSupport.assertValidationFails;
import static telsavan.commons.excel.XLSTestSupport.comment;
import static telsavan.commons.excel.XLSTestSupport.open;
import static telsavan.commons.excel.XLSTestSupport.saveUpload;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import telsavan.commons.excel.utils.TelsaVanExcelRowObject;
import telsavan.commons.excel.utils.XLSColumn;
import telsavan.commons.excel.utils.XLSValidation;

public class XLSEngineVoTest {
	/**
	 * Index 0 is the "DELETE" column the first test expects ahead of the annotated ones when the
	 * engine is built with true as its second argument; the other names follow positions 1 to 5.
	 */
	private static final String[] COLUMNS = { "DELETE", "Code", "Name", "Salary", "Active", "Host" };

	/**
	 * Getters are declared in reverse position order, so the first test proves columns are laid
	 * out by position, not by declaration; Active is hidden and Code locked.
	 */
	public interface Employee {
		@XLSColumn(position = 5, columnName = "Host", isProtected = false, isHidden = false)
		@XLSValidation(isIPAddress = true, maxLength = 15)
		String getHost();

		@XLSColumn(position = 4, columnName = "Active", isProtected = false, isHidden = true)
		@XLSValidation(isBooleanField = true)
		String getActive();

		@XLSColumn(position = 3, columnName = "Salary", isProtected = false, isHidden = false)
		@XLSValidation(isDoubleField = true, intMinRange = 100, intMaxRange = 9000)
		String getSalary();

		@XLSColumn(position = 2, columnName = "Name", isProtected = false, isHidden = false)
		@XLSValidation(isRequired = true)
		String getName();

		@XLSColumn(position = 1, columnName = "Code", isProtected = true, isHidden = false)
		@XLSValidation(isRequired = true, isIntField = true)
		String getCode();
	}

	public interface Staff {
		@XLSColumn(position = 3, columnName = "Dept", isProtected = false, isHidden = false)
		String getDept();

		@XLSColumn(position = 2, columnName = "Name", isProtected = false, isHidden = false)
		String getName();

		@XLSColumn(position = 1, columnName = "Code", isProtected = false, isHidden = false)
		String getCode();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(XLSEngine engine, TelsaVanExcelRowObject... rows) throws Exception {
		File file = folder.newFile();
		engine.writeExcelFile(file, Arrays.asList(rows));
		return file;
	}

	@Test
	public void writesAnnotatedColumnsInPositionOrderAndReadsThemBack() throws Exception {
		XLSEngine engine = new XLSEngine(Employee.class, true);
		File file = write(engine, XLSTestSupport.row(COLUMNS, "", "1000", "Asha", "2500", "true", "10.0.0.1"));

		HSSFSheet sheet = open(file).getSheetAt(0);
		// Row 0 is kept at zero height; headers are on row 1 and data starts on row 2.
		assertTrue(sheet.getRow(0).getZeroHeight());
		HSSFRow headers = sheet.getRow(1);
		for (int i = 0; i < COLUMNS.length; i++) {
			assertEquals(COLUMNS[i], headers.getCell(i).getStringCellValue());
		}
		assertTrue(sheet.isColumnHidden(4));
		assertTrue(sheet.getColumnStyle(1).getLocked());
		assertEquals("Asha", sheet.getRow(2).getCell(2).getStringCellValue());

		List<TelsaVanExcelRowObject> rows = engine.readExcelFile(file);
		assertEquals(1, rows.size());
		assertEquals("1000", rows.get(0).getRowData().get("Code").getValue());
		assertEquals("10.0.0.1", rows.get(0).getRowData().get("Host").getValue());
	}

	@Test
	public void readMarksEachFailedAnnotation() throws Exception {
		XLSEngine engine = new XLSEngine(Employee.class, false);
		// With false as the second argument there is no DELETE column, so Code sits at column 0
		// and each column moves one to the left.
		String[] columns = Arrays.copyOfRange(COLUMNS, 1, COLUMNS.length);
		// Row 2 fails Code (1.5 is not whole), Name (blank), Salary (50 is below 100) and Active
		// (maybe); row 3 fails Code, Salary (abc) and Host, whose 17 characters exceed 15, so the
		// length message is the one shown.
		File file = write(engine, XLSTestSupport.row(columns, "1.5", "", "50", "maybe", "10.0.0.1"),
				XLSTestSupport.row(columns, "", "Ravi", "abc", "true", "100.100.100.100.1"));
		assertValidationFails(engine, file);
		HSSFSheet sheet = open(engine.getErrorWorkbook(folder.newFile())).getSheetAt(0);

		assertEquals("Expected value is an Integer", comment(sheet, 2, 0));
		assertEquals("This is a Required information", comment(sheet, 2, 1));
		assertEquals("Value should be between 100.0 and 9000.0", comment(sheet, 2, 2));
		assertEquals("Expected values are either 'true' or 'false' ", comment(sheet, 2, 3));
		assertEquals("This is a Required information", comment(sheet, 3, 0));
		assertEquals("Expected value is a Decimal Fraction", comment(sheet, 3, 2));
		assertEquals("Maximum characters allowed are 15", comment(sheet, 3, 4));
	}

	@Test
	public void plainUploadWritesStatusHeader() throws Exception {
		File file = folder.newFile();
		// Header order differs from the annotated positions, so a read that checks headers must
		// find each column by name: Host is at column 2 and its data on row 1.
		saveUpload(file, new String[] { "Name", "Code", "Host", "Salary", "Active" },
				new String[] { "Ravi", "1000", "10.0.0.2", "3100", "false" });

		List<TelsaVanExcelRowObject> rows = new XLSEngine(Employee.class, false).readExcelFile(file, true, 5);
		assertEquals("1000", rows.get(0).getRowData().get("Code").getValue());
		assertEquals(2, rows.get(0).getRowData().get("Host").getColumnIndex());
		assertEquals(1, rows.get(0).getRowData().get("Host").getRowIndex());
		HSSFRow header = open(file).getSheetAt(0).getRow(0);
		assertEquals("UPLOAD STATUS", header.getCell(5).getStringCellValue());
		// The status header does not get the fill that error text gets in the config-file tests.
		assertFalse(header.getCell(5).getCellStyle().getFillForegroundColor() == 13);
	}

	@Test
	public void plainUploadWithoutHeaderCheckTakesAnnotatedOrder() throws Exception {
		File file = folder.newFile();
		// Header names match but are not checked here; values are taken in annotated position
		// order, and both data rows come back.
		saveUpload(file, new String[] { "Code", "Name", "Dept" }, new String[] { "41", "Gus", "HR" },
				new String[] { "42", "Hal", "IT" });

		List<TelsaVanExcelRowObject> rows = new XLSEngine(Staff.class, false).readExcelFile(file, false, 3);
		assertEquals(2, rows.size());
		assertEquals("Hal", rows.get(1).getRowData().get("Name").getValue());
		assertEquals("UPLOAD STATUS", open(file).getSheetAt(0).getRow(0).getCell(3).getStringCellValue());
	}
}
