/*
 * Reads and writes legacy .xls workbooks through Apache POI. A sheet is described either by an XML
 * spreadsheet config or by @XLSColumn and @XLSValidation annotations on a VO's getters, and isXML
 * records which. A read loads the workbook, picks the sheet and maps header text to column
 * indexes. It then walks the data rows, turning each cell into text, running validation strategies
 * on it and marking failing cells with a yellow fill and a comment. The loaded workbook, sheet and
 * formula evaluator stay in fields, so getErrorWorkbook and the set...Externally methods work on
 * whatever the last read or write produced and must come after it. A write builds a new workbook
 * with a hidden watermark row 0, a header row 1 and data from row 2, adding list validations for
 * drop-downs and protected cells.
 */
package telsavan.commons.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URI;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telsavan.commons.excel.utils.TelsaVanExcelCellVO;
import telsavan.commons.excel.utils.TelsaVanExcelException;
import telsavan.commons.excel.utils.TelsaVanExcelHeaderVO;
import telsavan.commons.excel.utils.TelsaVanExcelRowObject;
import telsavan.commons.excel.utils.TelsaVanExcelSheetVO;
import telsavan.commons.excel.utils.TelsaVanExcelValidationException;
import telsavan.commons.excel.utils.TelsaVanExcelValidationVO;
import telsavan.commons.excel.utils.XLSColumn;
import telsavan.commons.excel.utils.XLSValidation;
import telsavan.commons.excel.validation.BooleanValidationStrategy;
import telsavan.commons.excel.validation.DoubleValidationStrategy;
import telsavan.commons.excel.validation.IntegerValidationStrategy;
import telsavan.commons.excel.validation.IpaddressValidationStrategy;
import telsavan.commons.excel.validation.MaxlengthValidationStrategy;
import telsavan.commons.excel.validation.NumberRangeValidationStrategy;
import telsavan.commons.excel.validation.RequiredValidationStrategy;
import telsavan.commons.excel.validation.ValidationStrategy;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel reader/writer engine for XLS documents. Reads Excel files controlled by an attached config XML.<br>
 * <br>
 * Can also be used to construct an Excel file from a VO annotated with @XLSColumn.
 */
public class XLSEngine {
	private static final Logger OUT = LoggerFactory.getLogger(XLSEngine.class);
	/**
	 * Param names matched ignoring case when range and maxlength conditions are read from the
	 * config.
	 */
	private static final String MIN_LABEL = "min";
	private static final String MAX_LABEL = "max";
	private static final String MAXLENGTH_LABEL = "maxlength";
	/**
	 * Column type values from the config that make the writers store numeric or date cells instead
	 * of text; compared ignoring case.
	 */
	private static final String CELL_TYPE_NUMERIC = "NUMERIC";
	private static final String CELL_TYPE_DATE = "DATE";
	/**
	 * Text form given to date-formatted numeric cells when they are read, so validators and
	 * callers see dates as strings in this layout.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Pattern used both to parse date text when writing and as the display format of date cells.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DISPLAY_DATE_YEAR_FORMAT = "dd-MMM-yyyy";
	/**
	 * Set only by the URI constructor; the File and String constructors reach it through that one.
	 */
	private URI configURL = null;
	/**
	 * Config for the one sheet this engine handles; in annotation mode it stays null and
	 * headerList takes its place.
	 */
	private SpreadsheetElement spreadsheet = null;
	/**
	 * Workbook of the most recent read or write; readExcelFile, writeExcelFile and
	 * createWorkBookAndSheet each replace it.
	 */
	private HSSFWorkbook workbook = null;
	/**
	 * Sheet that reading, error marking and the set...Externally methods act on; set by the read
	 * and write methods.
	 */
	private HSSFSheet sheetToProcess = null;
	/**
	 * Created from the workbook in readExcelFile before any cell is turned into text, because
	 * getCellStringValue evaluates every cell through it.
	 */
	private FormulaEvaluator formulaEvaluator = null;
	private HSSFPatriarch drawing;
	/**
	 * True for every constructor except the annotation one, which sets it false.
	 */
	private boolean isXML=true;
	/**
	 * Header definitions in column order for annotation mode, the DELETE column first when
	 * present.
	 */
	private List<TelsaVanExcelHeaderVO> headerList = null; 
	

	/*
	 * Watermark written to the hidden first cell of generated workbooks
	 */
	private static final byte[] MARK = new byte[] { 0x4e, 0x56, 0x65, 0x6e, 0x63, 0x58, 0x4c };

	/**
	 * Constructor for non-XML usage
	 * 
	 * @param clazz - Class configuration of the parent VO
	 * @param hasDelete - Add a Delete column to the Excel
	 */
	public XLSEngine(Class clazz, boolean hasDelete){
		// Non-XML mode: headers come from @XLSColumn getters instead of a config. getMethods
		// returns methods in no particular order, so the columns are sorted by position.
		isXML=false;
		// The list is filled in discovery order and sorted at the end, so its order is the column
		// order of written sheets.
		headerList = new ArrayList<>(); 
		Method[] methodArray = clazz.getMethods();
		OUT.debug("Class: {}",clazz);
		
		// This object becomes the DELETE header when hasDelete is set; each annotated getter then
		// gets a fresh one.
		TelsaVanExcelHeaderVO headerVO = new TelsaVanExcelHeaderVO();
		
		// DELETE is added before the annotated columns, and the later sort skips index 0, so it
		// stays the first column whatever its position value.
		if(hasDelete){			
			headerVO.setPosition(2);
			headerVO.setColumnName("DELETE");
			headerVO.setHidden(false);
			headerVO.setProtected(false);
			headerList.add(headerVO);
		}
		// Only public getters carrying @XLSColumn become columns; methods without the annotation
		// are skipped.
		for (Method methodObj : methodArray) {
			XLSColumn xlsColumn = methodObj.getAnnotation(XLSColumn.class);
			if(xlsColumn!=null) {
				 headerVO = new TelsaVanExcelHeaderVO();
				 headerVO.setColumnName(xlsColumn.columnName());
				 headerVO.setHidden(xlsColumn.isHidden());
				 headerVO.setProtected(xlsColumn.isProtected());
				 headerVO.setPosition(xlsColumn.position());
				 
				 // Validation settings are copied onto the header only when the getter also
				 // carries @XLSValidation; without it the column is read unchecked.
				 XLSValidation xlSValidation = methodObj.getAnnotation(XLSValidation.class);
				 if(xlSValidation!=null){
					 TelsaVanExcelValidationVO validationVO = new TelsaVanExcelValidationVO();
					 validationVO.setRequired(xlSValidation.isRequired());
					 validationVO.setBooleanField(xlSValidation.isBooleanField());
					 validationVO.setDoubleField(xlSValidation.isDoubleField());
					 validationVO.setIntField(xlSValidation.isIntField());
					 validationVO.setIntMinRange(xlSValidation.intMinRange());
					 validationVO.setIntMaxRange(xlSValidation.intMaxRange());
					 validationVO.setIPAddress(xlSValidation.isIPAddress());
					 validationVO.setMask(xlSValidation.mask());
					 validationVO.setMaxLength(xlSValidation.maxLength());
					 
					 headerVO.setValidationVO(validationVO);
				 }
				 headerList.add(headerVO);
			}
		}
		// Sorting a sublist view reorders the backing list in place. For example, positions 3, 1,
		// 2 become 1, 2, 3 behind DELETE. Equal positions keep their getMethods order because
		// List.sort is stable.
		headerList.subList(hasDelete ? 1 : 0, headerList.size())
				.sort(Comparator.comparingInt(TelsaVanExcelHeaderVO::getPosition));
	}
	/**
	 * The config is parsed once with the XMLBeans factory and only its first spreadsheet element
	 * is kept, so reading and writing act on that one sheet definition.
	 */
	public XLSEngine(URI configURL) throws XmlException, IOException {
		this.configURL = configURL;

		TelsavanWorkbookDocument rootElement;

		// Transform to Resource Object
		rootElement = TelsavanWorkbookDocument.Factory.parse(this.configURL.toURL());

		spreadsheet = rootElement.getTelsavanWorkbook().getSpreadsheetArray(0);
	}

	/**
	 * Wraps an already built spreadsheet element; isXML stays true, so the config drives reading
	 * and writing.
	 */
	public XLSEngine(SpreadsheetElement spreadsheet) throws XmlException, IOException {
		this.spreadsheet = spreadsheet;
	}

	/**
	 * Delegates through the URI constructor, so the file is parsed there.
	 */
	public XLSEngine(File configXMLFile) throws XmlException, IOException {
		this(configXMLFile.toURI());
	}

	/**
	 * The path is resolved as a File, relative paths against the working directory, then parsed
	 * through the URI constructor.
	 */
	public XLSEngine(String configXMLFilePath) throws XmlException, IOException {
		this(new File(configXMLFilePath));
	}

	/**
	 * Appends a column to the in-memory config; the read and write methods call getColumnArray
	 * afresh, so the column counts from the next call on. It needs XML mode, since spreadsheet is
	 * null otherwise.
	 */
	public void addColumnDynamically(String columnName, boolean isProtected, boolean isHidden,
			Set<String> dropDownOptions, Map<ConditionElement.Name.Enum, Map<String, String>> validationParamMap) {
		ColumnElement newColumn = spreadsheet.addNewColumn();
		newColumn.setName(columnName);
		PropertyElement newProperty = newColumn.addNewProperty();
		newProperty.setIsProtected(isProtected);
		newProperty.setIsHidden(isHidden);

		// A non-empty option set turns the column into a LIST type, with options stored in the
		// set's iteration order; createHeaders later turns them into a column drop-down.
		if (dropDownOptions != null && !dropDownOptions.isEmpty()) {
			TypeElement newType = newProperty.addNewType();
			newType.setName(TypeElement.Name.LIST);
			for (String option : dropDownOptions) {
				OptionElement newOption = newType.addNewOption();
				newOption.setStringValue(option);
			}
		}

		// Each map key becomes one condition and each inner entry one named param. For example, a
		// range key with {min=1, max=10} is later read by getStrategyObject(ConditionElement) as a
		// 1.0 to 10.0 range.
		if (validationParamMap != null && !validationParamMap.isEmpty()) {
			ValidationElement newValidation = newColumn.addNewValidation();

			Set<ConditionElement.Name.Enum> enumSet = validationParamMap.keySet();
			for (ConditionElement.Name.Enum enumObject : enumSet) {
				ConditionElement newCondition = newValidation.addNewCondition();
				newCondition.setName(enumObject);
				Map<String, String> paramMap = validationParamMap.get(enumObject);

				// A condition with a null or empty param map is still added, which suffices for
				// conditions such as required that take no params.
				if (paramMap != null && !paramMap.isEmpty()) {
					Set<String> paramSet = paramMap.keySet();
					for (String paramName : paramSet) {
						ParamElement newParam = newCondition.addNewParam();
						ParamNameElement newParamName = newParam.addNewParamName();
						newParamName.setStringValue(paramName);
						ParamValueElement newParamValue = newParam.addNewParamValue();
						newParamValue.setStringValue(paramMap.get(paramName));
					}

				}

			}
		}

		OUT.debug("Dynamic Column [{}] added successfully", columnName);
	}

	/**
	 * Method processes the spreadsheet as defined in the configuration XML and, if no error occurs, writes an
	 * UPLOAD STATUS header back into the file
	 * 
	 * @param xlsFile - File handler of the Excel file
	 * @param validateColumnHeaders - Only re-arrange the column headers based on header name
	 * @param maxColNumber - Column index of the UPLOAD STATUS header
	 * @return All data processed in the Excel file
	 * @throws IOException - If File IO issues occur
	 * @throws TelsaVanExcelException - If other issues occur during Excel reading
	 */
	public List<TelsaVanExcelRowObject> readExcelFile(File xlsFile, boolean validateColumnHeaders, int maxColNumber)
			throws IOException, TelsaVanExcelException {
		// Rows are appended in sheet order, one row object per non-missing data row.
		List<TelsaVanExcelRowObject> resultList = new LinkedList<TelsaVanExcelRowObject>();
		// The stream is closed straight after the workbook is loaded, so the same file can be
		// overwritten with the status header at the end.
		FileInputStream fis = new FileInputStream(xlsFile);
		try {
			workbook = new HSSFWorkbook(fis);
			fis.close();
			HSSFRow headerRow;
			Map<String, Integer> columnPositionMap = new LinkedHashMap<String, Integer>();
			int rowIndex, columnIndex;
			int sheetIndex = 0;
			String sheetName;

			int numberOfSheets = workbook.getNumberOfSheets();
			OUT.info("Processing {} spreadsheets in  {}", numberOfSheets, xlsFile.getName());

			// A workbook without sheets is rejected before any sheet lookup.
			if (numberOfSheets < 1) {
				throw new TelsaVanExcelException(
						MessageFormat.format("No spreadsheets found in file = {0}", xlsFile));
			}

			// Get the Evaluator
			formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();

			// Annotation mode always reads the first sheet; only XML mode looks the sheet up by
			// its configured name.
			sheetName = workbook.getSheetName(0);

			if (isXML) {
				// Look up the sheet by name
				sheetName = spreadsheet.getName();
				// Throws when no sheet carries the configured name.
				sheetIndex = matchSpreadsheet(xlsFile, numberOfSheets, sheetName);
			}

			sheetToProcess = workbook.getSheetAt(sheetIndex);
			// A drawing patriarch is prepared when errors may be marked with comments: always in
			// annotation mode, and in XML mode only with showError ON.
			if (!isXML || spreadsheet.getShowError() == SpreadsheetElement.ShowError.ON) {
				sheetToProcess.createDrawingPatriarch();
			}

			// At least a header row and one data row are needed; the physical count ignores rows
			// that were never created.
			if (sheetToProcess.getPhysicalNumberOfRows() < 2) {
				throw new TelsaVanExcelException(
						MessageFormat.format("Less than 2 rows found in spreadsheet = {0} file = {1}", sheetName, xlsFile));
			}

			// The first row is the header row
			rowIndex = sheetToProcess.getFirstRowNum();
			// Unlike readExcelFile(File), no watermark row is expected here: the header is the
			// first physical row and data starts right after it.
			headerRow = sheetToProcess.getRow(rowIndex++);

			boolean errorOccured = false;

			// Process the Columns
			if (isXML) {
				ColumnElement[] columnArray = spreadsheet.getColumnArray();

				// With header checking, each configured column is found by its text in the header
				// row, so columns may be in any order but must all be present and distinct.
				if (validateColumnHeaders) {
					validateColumnHeadersName(columnPositionMap, headerRow, columnArray);
				} else {
					// Without header checking, every header cell's text is mapped to a running
					// count of the cells the iterator returns, and that iterator skips undefined
					// cells.
					Iterator<Cell> cellIterator = headerRow.cellIterator();
					columnIndex = 0;
					while (cellIterator.hasNext()) {
						Cell cell = cellIterator.next();
						columnPositionMap.put(getCellStringValue(cell), columnIndex++);
					}
				}

				// XML mode uses the non-validating row reader here, so errorOccured stays false
				// and the file is always rewritten with the status header.
				errorOccured  = processEachRow(resultList, rowIndex, columnPositionMap);
			} else {
				if (validateColumnHeaders) {
					validateColumnHeadersName(columnPositionMap, headerRow);
				} else {
					// Unchecked headers: the annotated columns stand in the file in their order.
					for (columnIndex = 0; columnIndex < headerList.size(); columnIndex++) {
						// Without header checking, annotated columns are taken to sit in
						// headerList order, from column 0.
						columnPositionMap.put(headerList.get(columnIndex).getColumnName(), columnIndex);
					}
				}
				
				// Annotation mode validates each cell against its @XLSValidation settings.
				errorOccured  = processEachRow(resultList, columnPositionMap, rowIndex);
			}
			
			// Only a run without validation errors adds an UPLOAD STATUS cell at column
			// maxColNumber of row 0, styled like the first header cell, and then overwrites the
			// input file.
			if(!errorOccured){
				int lastRowNum = sheetToProcess.getLastRowNum();
				for (int i = 0; i <= lastRowNum; i++) {
					Cell firstHeaderCell;
					if(i==0){
						HSSFRow row = sheetToProcess.getRow(i);
						HSSFCell createCell = row.createCell(maxColNumber);
						firstHeaderCell = row.getCell(row.getFirstCellNum());
						createCell.setCellValue("UPLOAD STATUS");
						createCell.setCellStyle(firstHeaderCell.getCellStyle());
						break;
					}
				}
				// The workbook written here holds every change made during the read, including
				// cells created for missing values and reset cell styles.
				FileOutputStream fileOut = new FileOutputStream(xlsFile);
				try {
					workbook.write(fileOut);
					fileOut.flush();
				} finally {
					fileOut.close();
				}
				return resultList;
			} else {
				// The marked workbook stays in the workbook field, so getErrorWorkbook can still
				// save it after this exception.
				throw new TelsaVanExcelValidationException("Error occured in processing the data in " + xlsFile);
			}
		} catch (IOException ex) {
			// Only the message of the I/O failure is kept in the wrapping exception.
			throw new TelsaVanExcelException(ex.getMessage());
		} finally {
			fis.close();
		}

	}

	/**
	 * Method processes the spreadsheet as defined in the configuration XML
	 * 
	 * @param xlsFile - File handler of the Excel file
	 * @return All data processed in the Excel file
	 * @throws IOException - If File IO issues occur
	 * @throws TelsaVanExcelException - If other issues occur during Excel reading
	 */
	public List<TelsaVanExcelRowObject> readExcelFile(File xlsFile) throws IOException, TelsaVanExcelException {
		// A strict read: the watermark must be present and the header row must hold every
		// configured column.
		List<TelsaVanExcelRowObject> resultList = new LinkedList<TelsaVanExcelRowObject>();
		FileInputStream fis = new FileInputStream(xlsFile);
		try {
			// creates a Workbook object instance
			workbook = new HSSFWorkbook(fis);
			// Closed as soon as the workbook is in memory; nothing further is read from the
			// stream.
			fis.close();
			String sheetName;
			HSSFRow headerRow;
			int rowIndex;

			Map<String, Integer> columnPositionMap = new LinkedHashMap<String, Integer>();
			int sheetIndex = 0;
			ColumnElement[] columnArray;

			int numberOfSheets = workbook.getNumberOfSheets();
			OUT.info("Processing {} spreadsheets in {}", numberOfSheets, xlsFile.getName());

			if (numberOfSheets < 1) {
				throw new TelsaVanExcelException(
						MessageFormat.format("No spreadsheets found in file = {0}", xlsFile));
			}

			// Get the Evaluator
			formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();

			// Annotation mode always reads the first sheet; XML mode looks for the configured name
			// instead.
			sheetName = workbook.getSheetName(0);
			if (isXML) {
				sheetName = spreadsheet.getName();

				// Get the sheet that matches the name in the config
				sheetIndex = matchSpreadsheet(xlsFile, numberOfSheets, sheetName);
			}

			sheetToProcess = workbook.getSheetAt(sheetIndex);

			// Checked before the row count, so a file without the watermark fails with that reason
			// even when it also lacks data.
			checkWatermark(xlsFile);

			// Comments for marked cells need a drawing patriarch: always in annotation mode, and
			// in XML mode only with showError ON.
			if (!isXML || spreadsheet.getShowError() == SpreadsheetElement.ShowError.ON) {
				sheetToProcess.createDrawingPatriarch();
			}

			// Needs at least two physical rows; empty rows in between are not counted.
			if (sheetToProcess.getPhysicalNumberOfRows() < 2) {
				throw new TelsaVanExcelException(
						MessageFormat.format("Less than 2 rows found in spreadsheet = {0} file = {1}", sheetName, xlsFile));
			}

			// The first row holds the watermark, the header row follows it
			rowIndex = sheetToProcess.getFirstRowNum() + 1;
			// rowIndex moves past the header, so data rows start two rows below the first physical
			// row.
			headerRow = sheetToProcess.getRow(rowIndex++);

			boolean errorOccured = false;

			// Process the Columns
			if (isXML) {
				// Both modes demand that every defined column appears in the header row before any
				// data is read.
				columnArray = spreadsheet.getColumnArray();
				validateColumnHeadersName(columnPositionMap, headerRow, columnArray);
				// Validation here is governed by the config's Validation switch; with it OFF every
				// cell is taken unchecked.
				errorOccured  = processEachRow(resultList, columnPositionMap, rowIndex, columnArray);
			} else {
				validateColumnHeadersName(columnPositionMap, headerRow);
				errorOccured  = processEachRow(resultList, columnPositionMap, rowIndex);
			}
			
			// Validation failures surface as one exception for the whole file after all rows are
			// processed; the failing cells are already marked in the workbook.
			if(errorOccured){
				throw new TelsaVanExcelValidationException("Error occured in processing the data in " + xlsFile);
			} 
			return resultList;
		} catch (IOException ex) {
			throw new TelsaVanExcelException(ex.getMessage());
		} finally {
			fis.close();
		}

	}

	/**
	 * Gets the Excel Workbook with errors highlighted. For XML usage, the config file needs to have showError="ON"
	 * attribute set.<br>
	 * <br>
	 * Filename is targeted towards System.get(java.io.tmpdir")<br>
	 * <br>
	 * 
	 * @return Temporary Excel file
	 * @throws Exception - If file IO error occur
	 */
	public File getErrorWorkbook() throws Exception {
		// The name carries a timestamp to the second, so two calls within the same second target
		// the same file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "NVExcelReaderErrorFile"
				+ dateFormat.format(new Date()) + ".xls");
		return getErrorWorkbook(file);
	}

	/**
	 * Gets the Excel Workbook with errors highlighted. For XML usage, the config file needs to have showError="ON"
	 * attribute set.<br>
	 * <br>
	 * 
	 * @param errorFile - Destination file
	 * @return Generated Excel file.
	 * @throws IOException - If file IO error occur
	 */
	public File getErrorWorkbook(File errorFile) throws IOException {
		// In XML mode the error file exists only when the config turns showError ON; otherwise
		// null is returned and nothing is written.
		if (isXML && spreadsheet.getShowError() != SpreadsheetElement.ShowError.ON) {
			OUT.warn("Cannot generate error file as the per configuration");
			return null;
		}

		// Writes whatever workbook the last read or write left in the field, including yellow
		// cells and comments added by validation.
		OUT.info("Generating Excel file @ {}", errorFile.getAbsolutePath());
		FileOutputStream fileOut = new FileOutputStream(errorFile);
		try {
			workbook.write(fileOut);
			fileOut.flush();
		} finally {
			fileOut.close();
		}
		return errorFile;
	}

	/**
	 * Marks a cell of the current sheet with an error comment and yellow fill; indexes are
	 * zero-based and the row must exist.
	 */
	public void setCellCommentExternally(int rowIndex, int columnIndex, String comment) {
		HSSFRow hssfRow = sheetToProcess.getRow(rowIndex);
		HSSFCell cell = hssfRow.getCell(columnIndex);
		setCellColorAndErrorComment(cell, comment);
	}

	/**
	 * Overwrites the cell's text with the given message and colours it yellow, leaving no comment.
	 */
	public void setCellErrorTextExternally(int rowIndex, int columnIndex, String text) {
		HSSFRow hssfRow = sheetToProcess.getRow(rowIndex);
		HSSFCell cell = hssfRow.getCell(columnIndex);
		setCellColorAndErrorText(cell, text);
	}

	/**
	 * Writes text into a cell of the current sheet, creating the cell when the row lacks it; the
	 * row itself must exist.
	 */
	public void setCellValueExternally(int rowIndex, int columnIndex, String cellValue) {
		HSSFRow row = sheetToProcess.getRow(rowIndex);
		HSSFCell cell = row.getCell(columnIndex);
		if (cell != null) {
			cell.setCellValue(cellValue);
		} else {
			OUT.error("Cell is null. Creating new cell");
			row.createCell(columnIndex).setCellValue(cellValue);
		}
	}

	/**
	 * Layout: row 0 holds the watermark, row 1 the headers, and data starts at row 2. isEmpty only
	 * widens the anchor of header comments.
	 */
	public void writeExcelFile(File file,
			List<TelsaVanExcelRowObject> rowCellValueList, boolean isEmpty) throws IOException {
		// Both branches below run the same steps; they differ in the sheet name and in where the
		// columns come from.
		String sheetName;
		HSSFSheet sheet;
		
		if(!isXML){
			// Annotation mode has no configured sheet name, so a fixed one is used.
			sheetName = "sheet1";
			workbook = new HSSFWorkbook();
			sheet = workbook.createSheet(sheetName);
			sheetToProcess = workbook.getSheetAt(0);
			// The watermark must be written before the headers because it takes row 0, which
			// readExcelFile(File) checks.
			watermark(sheet);
			Map<String,Integer> columnMap = new HashMap<String,Integer>();
			
			// createHeaders fills columnMap with column name to index, and the population and
			// width steps look columns up through it.
			createHeaders(sheet, columnMap,isEmpty);
			if(rowCellValueList!=null){
				if (isXML) {
					populateData(sheet,columnMap,rowCellValueList); 
				
				} else {
					populateDataFromVO(sheet,columnMap, rowCellValueList);
				}
			}
			
			// Autosizing runs after the data is in, so widths reflect both headers and values.
			adjustColumnWidth(sheet,columnMap);

			// Freezes the top two rows, the hidden watermark row and the header row, so headers
			// stay in view while scrolling.
			sheet.createFreezePane(0, 2);
			sheet.setDisplayGridlines(false);

			// The stream is closed in finally even when the write fails.
			FileOutputStream fileOut = new FileOutputStream(file);
			try {
				workbook.write(fileOut);
				fileOut.flush();
			} finally {
				fileOut.close();
			}
			
		} else {
			// The sheet takes the configured name so matchSpreadsheet finds it when this file is
			// read back.
			sheetName = spreadsheet.getName();
			// creates a Workbook object instance
			workbook = new HSSFWorkbook();
			sheet = workbook.createSheet(sheetName);
			// Kept as the current sheet so the set...Externally methods can adjust the written
			// workbook.
			sheetToProcess = sheet;
			watermark(sheet);
			Map<String,Integer> columnMap = new HashMap<String,Integer>();
			
			createHeaders(sheet, columnMap, isEmpty);
			if(rowCellValueList!=null){
				
				if (isXML) {
					populateData(sheet,columnMap,rowCellValueList);
				
				} else {
					populateDataFromVO(sheet,columnMap, rowCellValueList);
				}
			}
			
			adjustColumnWidth(sheet,columnMap);

			sheet.createFreezePane(0, 2);
			sheet.setDisplayGridlines(false);

			FileOutputStream fileOut = new FileOutputStream(file);
			try {
				workbook.write(fileOut);
				fileOut.flush();
			} finally {
				fileOut.close();
			}
		}
	}

	public void writeExcelFile(File file,
			List<TelsaVanExcelRowObject> rowCellValueList) throws IOException {
		writeExcelFile(file,rowCellValueList, false);
	}

	/*
	 * Check that the file carries the watermark written by this engine
	 */
	private void checkWatermark(File xlsFile) throws TelsaVanExcelException {
		// The watermark is always looked for in row 0, column 0, whatever the first physical row
		// is.
		HSSFRow firstRow = sheetToProcess.getRow(0);
		HSSFCell firstColumn = firstRow == null ? null : firstRow.getCell(0);
		// Both sides build the string from MARK with the platform's default charset, as watermark
		// does, so the comparison matches files this engine wrote on the same platform.
		if (!new String(MARK).equals(getCellStringValue(firstColumn))) {
			throw new TelsaVanExcelException(
					xlsFile.getAbsolutePath() + " is NOT a genuine TelsaVan Excel file");
		}
	}

	/*
	 * Match requested spreadsheet with config file supplied
	 */
	private int matchSpreadsheet(File xlsFile, int numberOfSheets, String requiredSpreadsheet) throws TelsaVanExcelException {
		// Linear scan with exact, case-sensitive name comparison; the first matching sheet wins.
		int i = 0;
		while (i < numberOfSheets) {
			if (workbook.getSheetName(i).equals(requiredSpreadsheet)) {
				break;
			}
			i++;
		}

		// When the loop ends without a match, i equals numberOfSheets. For example, 3 sheets and
		// no match give i = 3 and 4 > 3 throws, while a match at index 2 gives 3 > 3, which
		// passes.
		if (i + 1 > numberOfSheets) {
			throw new TelsaVanExcelException(
					MessageFormat.format("No spreadsheet with the name = {0} found in file = {1}", requiredSpreadsheet, xlsFile.getName()));
		}
		return i;
	}

	/*
	 * Process all the rows of the spreadsheet for validation
	 */
	private boolean processEachRow(List<TelsaVanExcelRowObject> resultList,
			Map<String,Integer> columnPositionMap, int rowIndex, ColumnElement[] columnArray) throws TelsaVanExcelException {
		// Set on any failing cell but the loop continues, so every row is checked and every bad
		// cell is marked in one pass.
		boolean errorOccurred = false;
		TelsaVanExcelRowObject excelObject;
		int columnIndex;
		HSSFRow row;
		HSSFCell hssfCell;
		ValidationElement validation;
		int numErrorCells, totalCells;

		// rowIndex points at the next row to read, and getLastRowNum is inclusive, so the last row
		// is processed too.
		while (rowIndex <= sheetToProcess.getLastRowNum()) {
			excelObject = new TelsaVanExcelRowObject();
			row = sheetToProcess.getRow(rowIndex++);
			// Missing rows are skipped without adding a row object, so result positions need not
			// match sheet rows.
			if (null == row) {
				continue;
			}
			numErrorCells=0;
			totalCells=0;

			// Count the empty cells of validated columns to skip blank rows
			for (ColumnElement columnElement : columnArray) {
				// Every configured name has a map entry here, because validateColumnHeadersName
				// accepts only a map whose size equals the column count.
				columnIndex = columnPositionMap.get(columnElement.getName());

				hssfCell = row.getCell(columnIndex);
				if(hssfCell==null){
					// Missing cells are created so validators get an empty value and an error can
					// be marked on a real cell; this also changes the workbook.
					hssfCell=row.createCell(columnIndex);
				}
				
				// The blank-row count only runs when validation is ON; with it OFF every
				// non-missing row is taken.
				if (spreadsheet.getValidation() == SpreadsheetElement.Validation.ON) {
					validation = columnElement.getValidation();

					try {
						// Only columns with a validation element count. For example, with 3 such
						// columns all blank the row is skipped, and with none the totals stay 0
						// and the row is kept.
						if (validation != null) {
							totalCells++;
							String cellValue = getCellStringValue(hssfCell);
							if (cellValue == null || cellValue.trim().isEmpty()) {
								numErrorCells++;
							} 
						} 
					} catch (Exception nvee) {
					}
				}
			}

			// rowIndex has already advanced, so the logged number is the row's zero-based index
			// plus one.
			if(numErrorCells>0 && numErrorCells==totalCells ){
				OUT.debug("All cells are empty. Hence row processing ignored fo Row Num: {}",rowIndex);
				continue;
			}
			
			// Second pass: validate each column and copy passing values into the row object.
			for (ColumnElement columnElement : columnArray) {
				columnIndex = columnPositionMap.get(columnElement.getName());

				hssfCell = row.getCell(columnIndex);
				
				if(hssfCell==null){
					hssfCell=row.createCell(columnIndex);
				}
				
				if (spreadsheet.getValidation() == SpreadsheetElement.Validation.ON) {
					validation = columnElement.getValidation();

					try {
						// Validate the cell according to validation conditions defined in the config
						validateCellValue(hssfCell, validation);

						// Add to the result list
						addToResultList(excelObject, hssfCell, columnElement.getName(), row.getRowNum(),
								columnIndex);
					} catch (TelsaVanExcelException nvee) {
						// A failing cell is left out of the row object, yet the row is still added
						// to the result list below.
						errorOccurred = true;
						OUT.warn(nvee.getMessage());

						// Add the error message to the cell as comment
						if (spreadsheet.getShowError() == SpreadsheetElement.ShowError.ON) {
							// With showError ON, the bad cell gets the message as a comment and a
							// yellow fill, so the saved error workbook shows what failed.
							setCellColorAndErrorComment(hssfCell, nvee.getMessage());
							if (columnPositionMap.containsKey("UPLOAD STATUS")) {
								// rowIndex was advanced after the row was fetched, so rowIndex - 1
								// is this row. The status cell is marked only when an UPLOAD
								// STATUS column is mapped, which here needs a configured column of
								// that name.
								setCellErrorTextExternally(rowIndex - 1, columnPositionMap.get("UPLOAD STATUS"), "FAILED");
							}

						}
					}
				} else {
					// With validation OFF each configured column is copied as text without any
					// check.
					addToResultList(excelObject, hssfCell, columnElement.getName(), row.getRowNum(), columnIndex);
				}
			}
			// Add the result to main processing list
			resultList.add(excelObject);
		}
		return errorOccurred;
	}

	
	/*
	 * Read all the rows of the spreadsheet without validation
	 */
	private boolean processEachRow(List<TelsaVanExcelRowObject> resultList, int rowIndex, Map<String,Integer> columnPositionMap) throws TelsaVanExcelException {
		// Never set in this method, so it always returns false.
		boolean errorOccurred = false;
		TelsaVanExcelRowObject excelObject;
		int columnIndex;
		HSSFRow row;
		HSSFCell hssfCell;
		TelsaVanExcelCellVO telsaVanExcelCellVO;
		String cellStringValue;
		
		OUT.debug("For sheet = {}, First row = {}, Last Row = {}",
				sheetToProcess.getSheetName(), sheetToProcess.getFirstRowNum(),
				sheetToProcess.getLastRowNum());
				
		// Reads every mapped column as text without validating and without changing cell styles.
		while (rowIndex <= sheetToProcess.getLastRowNum()) {
			excelObject = new TelsaVanExcelRowObject();
			row = sheetToProcess.getRow(rowIndex++);
			if (null == row) {
				continue;
			}

			// The map is a LinkedHashMap, so cells are read in the order the header columns were
			// mapped.
			for (Map.Entry<String, Integer> entry : columnPositionMap.entrySet()) {
				columnIndex = columnPositionMap.get(entry.getKey());
			
				hssfCell = row.getCell(columnIndex);
				
				if(hssfCell==null){
					// Creating the missing cell gives an empty value for it instead of leaving the
					// column out of the row object.
					hssfCell=row.createCell(columnIndex);
				}
				
				cellStringValue = getCellStringValue(hssfCell);
				
				telsaVanExcelCellVO = new TelsaVanExcelCellVO();
				telsaVanExcelCellVO.setColumnIndex(columnIndex);
				telsaVanExcelCellVO.setRowIndex(row.getRowNum());
				telsaVanExcelCellVO.setValue(cellStringValue);
				
				excelObject.addRowItem(entry.getKey(), telsaVanExcelCellVO);
				
			}
			// Add the result to main processing list
			resultList.add(excelObject);
		}
		return errorOccurred;
	}
	
	/*
	 * Process all the rows of the spreadsheet for validation
	 */
	private boolean processEachRow(List<TelsaVanExcelRowObject> resultList, Map<String,Integer> columnPositionMap, int rowIndex)
			throws TelsaVanExcelException {
		// Set when any cell fails, while the loop still runs over all rows so each bad cell is
		// marked.
		boolean errorOccurred = false;
		TelsaVanExcelRowObject excelObject;
		int columnIndex;
		HSSFRow row;
		HSSFCell hssfCell;
	
		while (rowIndex <= sheetToProcess.getLastRowNum()) {
			excelObject = new TelsaVanExcelRowObject();
			row = sheetToProcess.getRow(rowIndex++);
			if (null == row) {
				continue;
			}
			
			// Iterates headerList, so the DELETE column, when present, is read like any other
			// column; each header name must be in the map.
			for (TelsaVanExcelHeaderVO columnElement : headerList){
				columnIndex = columnPositionMap.get(columnElement.getColumnName());
			
				hssfCell = row.getCell(columnIndex);
				if(hssfCell==null){
					hssfCell=row.createCell(columnIndex);
				}
				
				// Columns without @XLSValidation settings are copied as text without checks.
				if (columnElement.getValidationVO() != null) {
					TelsaVanExcelValidationVO validation = columnElement.getValidationVO();
					try {
						// Validate the cell according to validation conditions defined in the config
						validateCellValue(hssfCell, validation);
						
						// Add to the result list
						addToResultList(excelObject, hssfCell, columnElement.getColumnName(), row.getRowNum(), columnIndex);
						
					} catch (TelsaVanExcelException nvee) {
						// A failing cell is not added to the row object, but the row still goes
						// into the results.
						errorOccurred = true;
						OUT.warn(nvee.getMessage());

						// Add the error message to the cell as comment
						setCellColorAndErrorComment(hssfCell, nvee.getMessage());
					}
				} else {
					// Unvalidated columns still pass through addToResultList, so their style is
					// reset to the column style.
					addToResultList(excelObject, hssfCell, columnElement.getColumnName(), row.getRowNum(), columnIndex);
				}
			}
			// Add the result to main processing list
			resultList.add(excelObject);
		}
		return errorOccurred;
	}

	private TelsaVanExcelCellVO addToResultList(TelsaVanExcelRowObject excelObject, HSSFCell cell, String columnName,
			int rowNum, int cellInd) {
		// The text comes from the evaluated value, so a formula cell yields its result, not the
		// formula.
		String cellValue = getCellStringValue(cell);
		
		// Restores the column's default style, so a cell left yellow in the file by an earlier
		// failed read loses the mark once it passes.
		cell.setCellStyle(getNormalStyle(cell));
		
		OUT.debug("Adding Cell [Row= {}; Col= {}] Value [{}] to result set", rowNum, cellInd, cellValue);
		
		TelsaVanExcelCellVO telsaVanExcelCellVO = new TelsaVanExcelCellVO();
		telsaVanExcelCellVO.setColumnIndex(cellInd);
		telsaVanExcelCellVO.setRowIndex(rowNum);
		telsaVanExcelCellVO.setValue(cellValue);
		
		excelObject.addRowItem(columnName, telsaVanExcelCellVO);
		
		return telsaVanExcelCellVO;

	}

	/**
	 * Replaces the cell's value with the message and colours it yellow; no comment is attached.
	 */
	private void setCellColorAndErrorText(HSSFCell cell, String str) {
		// The drawing is created only once, when none exists yet; this method writes no shapes
		// into it.
		if (drawing == null) {
			drawing = sheetToProcess.createDrawingPatriarch();
		}

		cell.setCellValue(str);
		cell.setCellStyle(getErrorStyle(cell));
	}
	
	private void setCellColorAndErrorComment(HSSFCell cell, String comment) {

		// The factory comes from the current sheet's workbook, so comments belong to the workbook
		// being processed.
		CreationHelper factory = sheetToProcess.getWorkbook().getCreationHelper();

		// Taken from the current sheet each time, as a later write or read replaces the workbook.
		drawing = sheetToProcess.createDrawingPatriarch();

		// The comment box spans from the cell 5 rows down and 4 columns across. For example, a
		// cell at row 7, column 2 gets a box over rows 7 to 12 and columns 2 to 6.
		ClientAnchor anchor = factory.createClientAnchor();
		
		anchor.setRow1(cell.getRowIndex());
		anchor.setCol1(cell.getColumnIndex());
		anchor.setRow2(cell.getRowIndex() + 5);
		anchor.setCol2(cell.getColumnIndex() + 4);
		
		Comment cellComment = drawing.createCellComment(anchor);
		
		cellComment.setString(factory.createRichTextString(comment));
		cell.setCellComment(cellComment);
		// The error style is derived from the cell's current style, so borders and format are kept
		// under the yellow fill.
		cell.setCellStyle(getErrorStyle(cell));
	}

	/**
	 * Adds a header comment whose box does not follow the cell.
	 */
	private void setCellColorAndComment(HSSFCell cell, String comment, boolean isEmpty) {
		drawing = cell.getSheet().createDrawingPatriarch();

		// The anchor is fixed at columns 4 to 6, or 4 to 10 when isEmpty is set, and rows 2 to 5,
		// so every header comment opens over the same area.
		ClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short) 4, 2, isEmpty?(short)10:(short)6, 5);
		
		CreationHelper factory = cell.getSheet().getWorkbook().getCreationHelper();

		Comment cellComment = drawing.createCellComment(anchor);
		cellComment.setString(factory.createRichTextString(comment));
		cell.setCellComment(cellComment);
	}

	/**
	 * A required condition marks the column as required. Conditions run in config order, and the
	 * first failure stops the rest for this cell.
	 */
	private void validateCellValue(HSSFCell cell, ValidationElement validation)
			throws TelsaVanExcelValidationException {
		// A column without validation passes straight through.
		if (null == validation) {
			return;
		}

		// Checks if the field is required
		boolean isRequired = false;
		// The required flag is found before any strategy runs, so optional blanks are tolerated no
		// matter where required stands in the condition list.
		for (ConditionElement condition : validation.getConditionArray()) {
			if (condition.getName().intValue() == ConditionElement.Name.INT_REQUIRED) {
				isRequired = true;
				break;
			}
		}

		ValidationStrategy strategy;

		for (ConditionElement condition : validation.getConditionArray()) {
			// An unknown condition raises an unchecked exception that the row loops do not catch,
			// so it stops the whole read instead of marking the cell.
			strategy = getStrategyObject(condition);

			if (null == strategy) {
				throw new UnsupportedOperationException("Unsupported validation condition = " + condition.getName());
			}

			// A TelsaVanExcelValidationException from any condition leaves this method, so the
			// rest of that cell's conditions are skipped.
			validateCell(cell, isRequired, strategy);
		}

	}
	
	/**
	 * Checks run in a fixed order: required, maxlength, boolean, double, integer, IP address,
	 * range.
	 */
	private void validateCellValue(HSSFCell cell, TelsaVanExcelValidationVO validation)
			throws TelsaVanExcelValidationException {
		if (null == validation) {
			return;
		}

		// Checks if the field is required
		boolean isRequired = validation.isRequired();

		// Each enabled check builds its own strategy; the first to throw ends validation of this
		// cell.
		ValidationStrategy strategy=null;

		// Required is checked first, so a blank required cell fails with the required message
		// before any type check runs.
		if(validation.isRequired()){
			strategy = getStrategyObject(ConditionElement.Name.INT_REQUIRED);
			validateCell(cell, isRequired, strategy);
		}
		
		// A max length of 0 or less, such as the annotation's default -1, is not checked.
		if (validation.getMaxLength() != null && validation.getMaxLength() > 0) {
			// Min is passed as 0 and not used by the maxlength strategy.
			strategy = getStrategyObject(ConditionElement.Name.INT_MAXLENGTH, 0, validation.getMaxLength());
			validateCell(cell, isRequired, strategy);
		}
		
		if (validation.isBooleanField()) {
			strategy = getStrategyObject(ConditionElement.Name.INT_BOOLEAN);
			validateCell(cell, isRequired, strategy);
		}
	
		if (validation.isDoubleField()) {
			strategy = getStrategyObject(ConditionElement.Name.INT_DOUBLE);
			validateCell(cell, isRequired, strategy);
		}
		
		if (validation.isIntField()) {
			strategy = getStrategyObject(ConditionElement.Name.INT_INTEGER);
			validateCell(cell, isRequired, strategy);
		}
		
		if (validation.isIPAddress()) {
			strategy = getStrategyObject(ConditionElement.Name.INT_IP_ADDRESS);
			validateCell(cell, isRequired, strategy);
		}
		
		// Both bounds must be above 0 for a range check. For example, min 1 and max 10 are
		// checked, while min 0 and max 10 skip the range check entirely.
		if (validation.getIntMaxRange() != null 
				&& validation.getIntMaxRange() > 0 
				&& validation.getIntMinRange() != null 
				&& validation.getIntMinRange() > 0) {
			strategy = getStrategyObject(ConditionElement.Name.INT_INTEGER_RANGE, validation.getIntMinRange(), validation.getIntMaxRange());
			validateCell(cell, isRequired, strategy);
		}

	}

	private void validateCell(HSSFCell cell, boolean isRequired, ValidationStrategy strategy)
			throws TelsaVanExcelValidationException {
		// Validators always get the evaluated text of the cell, never its raw value.
		String cellValue = getCellStringValue(cell);
		OUT.debug("Applying validation strategy as = {} for cell value = {}", strategy, cellValue);
		try {
			strategy.validate(cellValue);
		} catch (TelsaVanExcelValidationException nvee) {
			// A failure on a required column always propagates.
			if (isRequired) {
				throw nvee;
			} else if (!isRequired && !cellValue.trim().isEmpty()) {
				throw nvee;
			}
		}
	}

	/**
	 * For strategies that take no bounds; min and max are passed as 0.
	 */
	private ValidationStrategy getStrategyObject(int strategyID)
			throws UnsupportedOperationException {
		return getStrategyObject(strategyID, 0, 0);
	}
	
	/**
	 * IDs are the int values of ConditionElement.Name; both range names give a number range. Any
	 * other ID returns null.
	 */
	private ValidationStrategy getStrategyObject(int strategyID, int min, int max)
			throws UnsupportedOperationException {
		ValidationStrategy strategy = null;

		switch (strategyID) {
		case ConditionElement.Name.INT_REQUIRED:
			strategy = new RequiredValidationStrategy();
			break;
		case ConditionElement.Name.INT_IP_ADDRESS:
			strategy = new IpaddressValidationStrategy();
			break;
		case ConditionElement.Name.INT_INTEGER:
			strategy = new IntegerValidationStrategy();
			break;
		case ConditionElement.Name.INT_DOUBLE:
			strategy = new DoubleValidationStrategy();
			break;
		case ConditionElement.Name.INT_INTEGER_RANGE:
		case ConditionElement.Name.INT_NUMBER_RANGE:
			// The int bounds are widened to Double for the range strategy, so a range of 1 to 10
			// checks values between 1.0 and 10.0.
			Double minValue = Double.valueOf(min);
			Double maxValue = Double.valueOf(max);

			strategy = new NumberRangeValidationStrategy(minValue, maxValue);
			break;
		case ConditionElement.Name.INT_MAXLENGTH:
			// A max of 0 or less is rejected with an unchecked exception instead of building a
			// strategy.
			if (max > 0) {
				strategy = new MaxlengthValidationStrategy(max);
			} else {
				throw new UnsupportedOperationException("No `maxlength` parameter specified");
			}
			break;
		case ConditionElement.Name.INT_BOOLEAN:
			strategy = new BooleanValidationStrategy();
			break;
		default:
			break;
		}

		return strategy;
	}

	/**
	 * Like the int variant, but takes range and maxlength bounds from the condition's params in
	 * the config.
	 */
	private ValidationStrategy getStrategyObject(ConditionElement condition)
			throws UnsupportedOperationException {
		ValidationStrategy strategy = null;
		ParamElement[] paramArray;
		Double minValue;
		Double maxValue;
		ParamElement paramElement;

		switch (condition.getName().intValue()) {
		case ConditionElement.Name.INT_REQUIRED:
			strategy = new RequiredValidationStrategy();
			break;
		case ConditionElement.Name.INT_IP_ADDRESS:
			strategy = new IpaddressValidationStrategy();
			break;
		case ConditionElement.Name.INT_INTEGER:
			strategy = new IntegerValidationStrategy();
			break;
		case ConditionElement.Name.INT_DOUBLE:
			strategy = new DoubleValidationStrategy();
			break;
		case ConditionElement.Name.INT_INTEGER_RANGE:
		case ConditionElement.Name.INT_NUMBER_RANGE:
			// Params are scanned by name ignoring case; a bound that is absent stays null and is
			// passed as null, and a repeated name keeps the last value.
			paramArray = condition.getParamArray();

			minValue = null;
			maxValue = null;

			for (ParamElement element : paramArray) {
				paramElement = element;

				if (MIN_LABEL.equalsIgnoreCase(paramElement.getParamName().getStringValue())) {
					// Double.parseDouble throws NumberFormatException for text that is not a
					// number, so a bad min or max in the config stops validation.
					minValue = Double.parseDouble(paramElement.getParamValue().getStringValue());
				} else if (MAX_LABEL.equalsIgnoreCase(paramElement.getParamName().getStringValue())) {
					maxValue = Double.parseDouble(paramElement.getParamValue().getStringValue());
				}

			}

			strategy = new NumberRangeValidationStrategy(minValue, maxValue);
			break;
		case ConditionElement.Name.INT_MAXLENGTH:
			// Only the first param is examined, and it must be named maxlength; its value is
			// parsed as an int.
			paramElement = condition.getParamArray(0);

			if (null != paramElement && null != paramElement.getParamName()
					&& MAXLENGTH_LABEL.equalsIgnoreCase(paramElement.getParamName().getStringValue())) {
				strategy = new MaxlengthValidationStrategy(
						Integer.parseInt(paramElement.getParamValue().getStringValue()));
			} else {
				throw new UnsupportedOperationException("No `maxlength` parameter specified in Config XML file for Condition = "
						+ condition.getName());
			}
			break;
		case ConditionElement.Name.INT_BOOLEAN:
			strategy = new BooleanValidationStrategy();
			break;
		default:
			break;
		}

		return strategy;
	}

	/**
	 * Builds the header map for annotation mode by matching each header's name against the header
	 * row text.
	 */
	private void validateColumnHeadersName(Map<String, Integer> columnPositionMap, HSSFRow row) throws TelsaVanExcelException {
		Cell cell;
		String cellStr;
		int length = headerList.size();
		
		for (int columnIndex = 0; columnIndex < length; columnIndex++) {
			TelsaVanExcelHeaderVO columnElement = headerList.get(columnIndex);
			// Only the first headerList.size() header cells are searched. For example, with 3
			// headers a name sitting in cell 4 is never found, and the size check below throws.
			for (int cellIndex = 0; cellIndex < length; cellIndex++) {
				cell = row.getCell(cellIndex);
				cellStr = getCellStringValue(cell);
				if (columnElement.getColumnName().equals(cellStr)) {
					// Put returns the earlier index when the same header text appears twice in the
					// searched cells, and that duplicate stops the read with an unchecked
					// exception.
					Integer previous = columnPositionMap.put(cellStr, cellIndex);
					if (previous != null) {
						throw new UnsupportedOperationException("All column names should be Unique");
					}
				}
			}
		}
		
		// Header cells with other text are ignored, and the map size equals the header count only
		// when every header name was found.
		if (length != columnPositionMap.size()) {
			throw new TelsaVanExcelException("Column name mismatch");
		}

	}
	
	/**
	 * The same matching as the annotation variant, using the configured column names and the
	 * config column count as the search width.
	 */
	private void validateColumnHeadersName(Map<String, Integer> columnPositionMap, HSSFRow row, ColumnElement[] columnArray) throws TelsaVanExcelException {
		Cell cell;
		String cellStr;
		int length = columnArray.length;
		
		for (int columnIndex = 0; columnIndex < length; columnIndex++) {
			ColumnElement columnElement = columnArray[columnIndex];
			// Only the first columnArray.length cells are searched, so every configured column
			// must sit within that many leading cells.
			for (int cellIndex = 0; cellIndex < length; cellIndex++) {
				cell = row.getCell(cellIndex);
				cellStr = getCellStringValue(cell);
				if (columnElement.getName().equals(cellStr)) {
					Integer previous = columnPositionMap.put(cellStr, cellIndex);
					if (previous != null) {
						throw new UnsupportedOperationException("All column names should be Unique");
					}
				}
			}
		}
		
		// A header row missing any configured name fails here before any data row is read.
		if (length != columnPositionMap.size()) {
			throw new TelsaVanExcelException("Column name mismatch");
		}

	}

	/**
	 * Formulas are evaluated first, so the value of a formula is what gets validated. A null or
	 * blank cell gives "". Date-formatted numbers come back as yyyy-MM-dd HH:mm:ss. Other numbers
	 * give their shortest decimal, with trailing zeros stripped and in plain notation, so 12.0
	 * gives "12", 1000.0 gives "1000" and 12.3 gives "12.3".
	 */
	private String getCellStringValue(HSSFCell cell) {
		// The formula is evaluated without writing its result back into the cell.
		CellValue cellValue = formulaEvaluator.evaluate(cell);

		if (cellValue != null) {
			switch (cellValue.getCellType()) {

			case Cell.CELL_TYPE_NUMERIC:
				// The date check looks at the cell's format, so a number shown as a date comes
				// back as date text and the same number shown plainly as digits.
				if (DateUtil.isCellDateFormatted(cell)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
					return dateFormat.format(cell.getDateCellValue());
				} else {
					return BigDecimal.valueOf(cellValue.getNumberValue()).stripTrailingZeros().toPlainString();
				}

			case Cell.CELL_TYPE_STRING:
				return cellValue.getStringValue();

			case Cell.CELL_TYPE_BOOLEAN:
				return String.valueOf(cellValue.getBooleanValue());

			// Error cells and blanks fall through to the empty string.
			default:
				break;
			}
		}

		return "";
	}
	
	/**
	 * The same conversion for the Cell interface, used for header cells; for an HSSFCell argument
	 * Java picks the other overload.
	 */
	private String getCellStringValue(Cell cell) {
		CellValue cellValue = formulaEvaluator.evaluate(cell);

		if (cellValue != null) {
			switch (cellValue.getCellType()) {

			case Cell.CELL_TYPE_NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
					return dateFormat.format(cell.getDateCellValue());
				} else {
					return BigDecimal.valueOf(cellValue.getNumberValue()).stripTrailingZeros().toPlainString();
				}

			case Cell.CELL_TYPE_STRING:
				return cellValue.getStringValue();

			case Cell.CELL_TYPE_BOOLEAN:
				return String.valueOf(cellValue.getBooleanValue());

			default:
				break;
			}
		}

		return "";
	}

	private void adjustColumnWidth(HSSFSheet sheet, Map<String, Integer> columnMap) {
		// Every mapped column is autosized, hidden ones included.
		for (Integer colIndex : columnMap.values()) {
			sheet.autoSizeColumn(colIndex);
		}
		
	}

	private void watermark(HSSFSheet sheet) {
		// Row 0 and cell 0 are used, which is where checkWatermark looks.
		HSSFRow row = sheet.createRow(0);
		HSSFCell cell = row.createCell(0);
		// The same bytes and default charset as checkWatermark, so the two strings match on the
		// same platform.
		cell.setCellValue(new String(MARK));
		cell.getCellStyle().setLocked(true);
		cell.getCellStyle().setHidden(true);
		// A zero-height row keeps the watermark out of view while leaving it readable.
		row.setZeroHeight(true);
	}

	private void populateData(HSSFSheet sheet, Map<String, Integer> columnMap, 
			List<TelsaVanExcelRowObject> rowCellValueList) {
		int rowIndex;
		TelsaVanExcelRowObject nvXLRowObject;
		HSSFRow row;
		HSSFCell cell;
		// The config's columns, indexed the same way createHeaders numbered them in columnMap.
		ColumnElement[] columnElements = spreadsheet.getColumnArray();
		ColumnElement column;
		Integer index;
		PropertyElement property;
		TypeElement type;
		List<String> options;
		TelsaVanExcelCellVO telsaVanExcelCellVO;
		Map<String, TelsaVanExcelCellVO> rowDataMap;
		CreationHelper createHelper = sheet.getWorkbook().getCreationHelper();
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		CellRangeAddressList addressList;
		DVConstraint dvConstraint;
		HSSFDataValidation dataValidation;
		
		// Data starts at row 2 below the watermark and the header. For example, 3 row objects go
		// to rows 2, 3 and 4, since the loop stops at size + 1 = 4.
		for (rowIndex = 2; rowIndex <= rowCellValueList.size() + 1; rowIndex++) {
			nvXLRowObject = rowCellValueList.get(rowIndex - 2);
			row = sheet.createRow(rowIndex);

			rowDataMap = nvXLRowObject.getRowData();
			
			for (String key : rowDataMap.keySet()) {
				// Each key of a row's data must be a configured column name; an unknown key stops
				// the write with an unchecked exception.
				index = columnMap.get(key);
				if (index == null) {
					throw new UnsupportedOperationException("Column with name = " + key + " NOT found");
				}

				// Works because createHeaders gives column i of the config index i in columnMap.
				column = columnElements[index];
				cell = row.createCell(index);

				property = column.getProperty();
				if (property != null) {
					type = property.getType();
					if (type != null) {
						// LIST columns also get a drop-down on this cell, with the config's
						// options, on top of the column-wide one from createHeaders.
						if (type.getName().intValue() == TypeElement.Name.INT_LIST) {
							options = new ArrayList<String>();

							for (OptionElement option : type.getOptionArray()) {
								options.add(option.getStringValue());
							}
							restrictDataRangeInCell(cell, options.toArray(new String[0]), false);
						}
					}
				}

				telsaVanExcelCellVO = rowDataMap.get(key);
				
				if (column.getType() != null) {
					if (CELL_TYPE_NUMERIC.equalsIgnoreCase(column.getType())) {
						// NUMERIC columns show two decimals; an empty value leaves the cell blank
						// but formatted.
						cell.getCellStyle().setDataFormat(
								HSSFDataFormat.getBuiltinFormat("0.00"));
						if (telsaVanExcelCellVO.getValue() != null
								&& !(telsaVanExcelCellVO.getValue().isEmpty())) {
							// Text that is not a number throws NumberFormatException, which is
							// unchecked and ends the write.
							cell.setCellValue(Double.parseDouble(telsaVanExcelCellVO.getValue()));
						}
					} else if (CELL_TYPE_DATE.equalsIgnoreCase(column.getType())) {
						cell.getCellStyle().setDataFormat(
								createHelper.createDataFormat().getFormat(DATE_FORMAT));
						try {
							if (telsaVanExcelCellVO.getValue() != null
									&& !(telsaVanExcelCellVO.getValue().isEmpty())) {
								// The value is parsed as yyyy-MM-dd and stored as a real date;
								// text that cannot be parsed is logged and written as plain text
								// instead.
								cell.setCellValue(new Date(dateFormatter.parse(telsaVanExcelCellVO.getValue()).getTime()));
							}
						} catch (ParseException e) {
							OUT.error("Exception", e);
							cell.setCellValue(telsaVanExcelCellVO.getValue());
						}
					} else {
						cell.setCellValue(telsaVanExcelCellVO.getValue());
					}
				} else {
					cell.setCellValue(telsaVanExcelCellVO.getValue());
				}
				
				// A value list on the cell adds a per-cell drop-down with exactly those entries.
				if(telsaVanExcelCellVO.getValueList() != null
						&& telsaVanExcelCellVO.getValueList().size() > 0) {
					addressList = new CellRangeAddressList(rowIndex, rowIndex, index, index);
					dvConstraint = DVConstraint.createExplicitListConstraint(telsaVanExcelCellVO.getValueList().toArray(new String[0]));
					dataValidation = new HSSFDataValidation(addressList, dvConstraint);
					dataValidation.setSuppressDropDownArrow(false);
					sheet.addValidationData(dataValidation);
				}
				
				if (property != null) {
					// Protected columns get a one-entry list holding the current value, with the
					// arrow suppressed and an error box, so only the existing value is accepted.
					if (property.getIsProtected()) {
						restrictDataRangeInCell(cell, new String[] { telsaVanExcelCellVO.getValue() }, true);
					}
				}

			}

		}
	}

	private void populateDataFromVO(HSSFSheet sheet, Map<String, Integer> columnMap,
			List<TelsaVanExcelRowObject> rowCellValueList) {
		int rowIndex;
		TelsaVanExcelRowObject nvXLRowObject;
		HSSFRow row;
		Map<String, TelsaVanExcelCellVO> rowDataMap;
		TelsaVanExcelCellVO telsaVanExcelCellVO;
		Integer index;
		HSSFCell cell;

		// Same layout as populateData: row object i goes to sheet row i + 2.
		for (rowIndex = 2; rowIndex <= rowCellValueList.size() + 1; rowIndex++) {
			nvXLRowObject = rowCellValueList.get(rowIndex - 2);
			row = sheet.createRow(rowIndex);

			rowDataMap = nvXLRowObject.getRowData();
			
			// Cells follow headerList, so each row's data must hold an entry for every header
			// name, DELETE included when present.
			for (TelsaVanExcelHeaderVO headerVO : headerList) {
				
				telsaVanExcelCellVO = rowDataMap.get(headerVO.getColumnName());
				
				index = columnMap.get(headerVO.getColumnName());
				
				if (index == null) {
					throw new UnsupportedOperationException("Column with name = " + headerVO.getColumnName() + " NOT found");
				}

				cell = row.createCell(index);

				// Headers with an options array also get a per-cell drop-down with those options.
				if (headerVO.getColumnOptionsArray() != null) {
					restrictDataRangeInCell(cell, headerVO.getColumnOptionsArray(), false);
				}
				
				OUT.debug("Setting cell value as {}", telsaVanExcelCellVO.getValue());
				
				cell.setCellValue(telsaVanExcelCellVO.getValue());
				// Protected columns accept only the value just written, through a one-entry list
				// and an error box.
				if (headerVO.isProtected()) {
					restrictDataRangeInCell(cell, new String[] { telsaVanExcelCellVO.getValue() }, true);
				}

			}

		}
	}

	/**
	 * Adds one list validation for the whole column below the header, so new rows typed by a user
	 * get the drop-down too.
	 */
	private void restrictDataRangeInColumn(HSSFCell cell, String[] options, boolean isProtected) {
		CellRangeAddressList addressList;
		DVConstraint dvConstraint;
		HSSFDataValidation dataValidation;

		// From row 2 to the last row an XLS sheet can hold, so every data row below the header.
		addressList = new CellRangeAddressList(2, SpreadsheetVersion.EXCEL97.getLastRowIndex(), cell.getColumnIndex(), cell.getColumnIndex());
		dvConstraint = DVConstraint.createExplicitListConstraint(options);

		dataValidation = new HSSFDataValidation(addressList, dvConstraint);
		// isProtected decides whether the drop-down arrow is suppressed; the callers shown pass
		// false, so the arrow is shown.
		dataValidation.setSuppressDropDownArrow(isProtected);
		// The same error box text is used for any value outside the list, whether or not the
		// column is protected.
		dataValidation.createErrorBox("Not Applicable", "Cannot change the value");

		cell.getSheet().addValidationData(dataValidation);

	}
	
	/**
	 * Same as the column variant but limited to this one cell.
	 */
	private void restrictDataRangeInCell(HSSFCell cell, String[] options, boolean isProtected) {
		CellRangeAddressList addressList;
		DVConstraint dvConstraint;
		HSSFDataValidation dataValidation;

		// A single-cell range, so each call adds a separate validation record to the sheet.
		addressList = new CellRangeAddressList(cell.getRowIndex(), cell.getRowIndex(), cell.getColumnIndex(), cell.getColumnIndex());
		dvConstraint = DVConstraint.createExplicitListConstraint(options);

		dataValidation = new HSSFDataValidation(addressList, dvConstraint);
		dataValidation.setSuppressDropDownArrow(isProtected);
		dataValidation.createErrorBox("Not Applicable", "Cannot change the value");

		cell.getSheet().addValidationData(dataValidation);

	}	

	private void createHeaders(HSSFSheet sheet, Map<String,Integer> columnMap, boolean isEmpty) {
		// Headers go to row 1, leaving row 0 for the watermark.
		HSSFRow row = sheet.createRow(1);
		int cellIndex;
		HSSFCell cell;

		if (!isXML) {
			// Columns are numbered from 0 in headerList order, and that index goes into columnMap
			// for the population methods.
			cellIndex = 0;
			
			for (TelsaVanExcelHeaderVO headerVO : headerList) {

				columnMap.put(headerVO.getColumnName(), cellIndex);
				
				boolean isHidden = headerVO.isHidden();
				boolean isProtected = headerVO.isProtected();

				// The default column style carries the lock, hide and fill settings, and
				// getNormalStyle later reads it back.
				sheet.setDefaultColumnStyle(cellIndex, createColumnStyle(isProtected, isHidden));

				cell = row.createCell(cellIndex);
				OUT.debug("Creating Column Header as {}", headerVO.getColumnName());
				cell.setCellValue(headerVO.getColumnName());
				
				// The header style is cloned from the column style set just above, so this order
				// matters.
				cell.setCellStyle(getHeaderStyle(cell));

				if (headerVO.isHidden()) {
					sheet.setColumnHidden(cell.getColumnIndex(), true);
				}

				// A column type alone triggers the column-wide list, built from the header's
				// options array.
				if (headerVO.getColumnType() != null) {
					List<String> options = new ArrayList<String>();
					for (String option : headerVO.getColumnOptionsArray()) {
						options.add(option);
					}
					restrictDataRangeInColumn(cell, options.toArray(new String[0]), false);
				}
				cellIndex++;
			}
		} else {
			ColumnElement[] columnArray = spreadsheet.getColumnArray();
			PropertyElement property;
			TypeElement type;
			
			for (int i = 0; i < columnArray.length; i++) {
				// Get the name of the column
				ColumnElement column = columnArray[i];
				property = column.getProperty();

				// Create the column header cell
				columnMap.put(column.getName(), i);
				
				// A column without a property element is visible and not locked.
				boolean isHidden =  (property!=null)?property.getIsHidden():false;
				boolean isProtected =  (property!=null)?property.getIsProtected():false;
				
				sheet.setDefaultColumnStyle(i, createColumnStyle(isProtected, isHidden));
				
				cell = row.createCell(i);
				cell.setCellValue(column.getName());
				
				// The comment is attached before the header style is set; the two do not depend on
				// each other.
				if(column.getComment() != null){
					setCellColorAndComment(cell, column.getComment(), isEmpty);
				}
				
				cell.setCellStyle(getHeaderStyle(cell));

				if (property != null) {
					if (property.getIsHidden()) {
						sheet.setColumnHidden(cell.getColumnIndex(), true);
					}

					// Any type element adds a column-wide drop-down from its options, not only a
					// LIST type.
					type = property.getType();
					
					if (type != null) {

						List<String> options = new ArrayList<String>();
						for (OptionElement option : type.getOptionArray()) {
							options.add(option.getStringValue());
						}
						restrictDataRangeInColumn(cell, options.toArray(new String[0]), false);
					}
				}
			}
		}

	}

	/**
	 * Builds a new style for every column with thin borders on all four sides.
	 */
	private HSSFCellStyle createColumnStyle(boolean isProtected, boolean isHidden) {
		HSSFCellStyle style = workbook.createCellStyle();
		style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setBorderRight(CellStyle.BORDER_THIN);
		// Protected columns get a solid light yellow fill as a visual cue.
		if(isProtected){
			style.setFillForegroundColor(IndexedColors.LEMON_CHIFFON.getIndex());
	        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
			
		}
		// Excel applies locked and hidden only on a protected sheet, so these flags act only once
		// the sheet is protected.
		style.setLocked(isProtected);
		style.setHidden(isHidden);
		
		return style;
	}

	private HSSFCellStyle getNormalStyle(HSSFCell cell) {
		// Returns the column's default style as set by createHeaders, or whatever the loaded file
		// defined for that column.
		return cell.getSheet().getColumnStyle(cell.getColumnIndex());
	}
	
	private HSSFCellStyle getHeaderStyle(HSSFCell cell) {
		// Cloning the column style keeps borders and lock settings, then green fill, bold font and
		// lock are laid on top.
		HSSFCellStyle columnStyle = getNormalStyle(cell);
		HSSFCellStyle newCellStyle = cell.getSheet().getWorkbook().createCellStyle();

		newCellStyle.cloneStyleFrom(columnStyle);

		newCellStyle.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
		newCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		// A new font is created on each call rather than shared between headers.
		Font font = cell.getSheet().getWorkbook().createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		newCellStyle.setFont(font);
		
		newCellStyle.setLocked(true);
	
		return newCellStyle;
	}

	private HSSFCellStyle getErrorStyle(HSSFCell cell) {
		// Cloned from the cell's current style, so data format and borders survive under the error
		// fill.
		HSSFCellStyle columnStyle = cell.getCellStyle();

		HSSFCellStyle errorCellStyle = cell.getSheet().getWorkbook().createCellStyle();

		errorCellStyle.cloneStyleFrom(columnStyle);
		errorCellStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		errorCellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		
		// Borders are copied from the current style once more after the clone.
		errorCellStyle.setBorderBottom(cell.getCellStyle().getBorderBottom());
		errorCellStyle.setBorderLeft(cell.getCellStyle().getBorderLeft());
		errorCellStyle.setBorderRight(cell.getCellStyle().getBorderRight());
		errorCellStyle.setBorderTop(cell.getCellStyle().getBorderTop());
		
		// Error cells are unlocked so a user can correct them even on a protected sheet.
		errorCellStyle.setLocked(false);
	
		return errorCellStyle;
	}

	/**
	 * Writes the values down column A of the named sheet from row 0, one value per row, for use as
	 * a list source.
	 */
	public void populateHiddenSheet(String referSheet, List<String> valueList) {
		HSSFSheet sheet = workbook.getSheet(referSheet); 
		// A missing sheet or any other failure is only logged, so the caller gets no signal that
		// nothing was written.
		try{
			if(valueList != null && !valueList.isEmpty()){
				int count = 0;
				HSSFRow row = null;
				HSSFCell cell = null;
				for(String value : valueList){
					row = sheet.createRow(count++);
					cell = row.createCell(0);
					cell.setCellValue(value);
				}
			}
		} catch(Exception e){
			OUT.error("Exception", e);
		}
	}

	/**
	 * Replaces the current workbook with new empty sheets, in list order.
	 */
	public void createWorkBookAndSheet(List<TelsaVanExcelSheetVO> excelSheetVOList) {
		int count = 0;
		workbook = new HSSFWorkbook();
		for(TelsaVanExcelSheetVO telsaVanExcelSheetVO : excelSheetVOList){
			workbook.createSheet(telsaVanExcelSheetVO.getSheetName());
			// The sheet index follows the list position, so the hidden flag of item i applies to
			// sheet i.
			workbook.setSheetHidden(count++, telsaVanExcelSheetVO.isHidden());
		}
	}

	public void attachReferFormulaToWorkBook(String referSheetName, String referFormula) {
		// Creates a workbook-level name for a formula. For example, a name referring to A1:A5 of a
		// list sheet can then serve as the source of addDataValidation.
		Name namedCell = workbook.createName();
		namedCell.setNameName(referSheetName);
		namedCell.setRefersToFormula(referFormula);
	}

	/**
	 * referSheetName is used as a list formula, for example a name created by
	 * attachReferFormulaToWorkBook. One validation is added per row: rowNumber 2 with totalRows 3
	 * covers rows 2, 3 and 4. Nothing happens if the target sheet is missing.
	 */
	public void addDataValidation(String targetSheetStr, String referSheetName,int totalRows, int columnNumber, int rowNumber)
			throws Exception {
		// Nothing is added when the target sheet does not exist.
		if (workbook.getSheet(targetSheetStr) != null) {
			HSSFSheet targetSheet = workbook.getSheet(targetSheetStr);
			DVConstraint constraint = DVConstraint.createFormulaListConstraint(referSheetName);
			CellRangeAddressList addressList = null;
			// Each row in the range gets its own one-cell validation sharing the same list
			// formula.
			for (int i = rowNumber; i < totalRows + rowNumber; i++) {
				addressList = new CellRangeAddressList(i, i, columnNumber, columnNumber);
				HSSFDataValidation validation = new HSSFDataValidation(addressList, constraint);
				targetSheet.addValidationData(validation);
			}
		}
	}

	/**
	 * Writes headers and data into a named sheet of the current workbook, usually one made by
	 * createWorkBookAndSheet, then saves the workbook to the file.
	 */
	public void populateData(File file, String targetSheetName, List<TelsaVanExcelRowObject> rowCellValueList, boolean isEmpty) {
		if (!isXML) {
			try {
				HSSFSheet sheet;
				// A workbook is created only when none exists; on a fresh one the named sheet does
				// not exist.
				if (workbook == null) {
					workbook = new HSSFWorkbook();
				}
				sheet = workbook.getSheet(targetSheetName);
				// The second sheet becomes the current sheet, so the workbook needs at least two
				// sheets.
				sheetToProcess = workbook.getSheetAt(1);
				Map<String,Integer> columnMap = new HashMap<String,Integer>();
				
				// In annotation mode no watermark is written here, so the header still goes to row
				// 1 and row 0 stays empty.
				createHeaders(sheet, columnMap,isEmpty);
				if(rowCellValueList!=null){
					if (isXML) {
						populateDataToExcel(sheet,columnMap,rowCellValueList); 
					
					} else {
						populateDataFromVOToExcel(sheet,columnMap, rowCellValueList);
					}
				}
				
				adjustColumnWidth(sheet,columnMap);

				sheet.createFreezePane(0, 2);
				sheet.setDisplayGridlines(false);

				FileOutputStream fileOut = new FileOutputStream(file);
				try {
					workbook.write(fileOut);
					fileOut.flush();
				} finally {
					fileOut.close();
				}
			} catch (FileNotFoundException e) {
				OUT.error("FileNotFoundException", e);
			} catch (IOException e) {
				OUT.error("IOException", e);
			}
		} else {
			try {
				HSSFSheet sheet;
				if (workbook == null) {
					workbook = new HSSFWorkbook();
				}
				sheet = workbook.getSheet(targetSheetName);
				// In XML mode the target sheet gets the watermark in row 0 before its headers.
				watermark(sheet);
				Map<String,Integer> columnMap = new HashMap<String,Integer>();
				
				createHeaders(sheet, columnMap, isEmpty);
				if(rowCellValueList!=null){
					if (isXML) {
						populateDataToExcel(sheet,columnMap,rowCellValueList); 
					} else {
						populateDataFromVO(sheet,columnMap, rowCellValueList);
					}
				}
				
				adjustColumnWidth(sheet,columnMap);

				sheet.createFreezePane(0, 2);
				sheet.setDisplayGridlines(false);

				FileOutputStream fileOut = new FileOutputStream(file);
				try {
					workbook.write(fileOut);
					fileOut.flush();
				} finally {
					fileOut.close();
				}
			} catch (FileNotFoundException e) {
				OUT.error("FileNotFoundException", e);
			} catch (IOException e) {
				OUT.error("IOException", e);
			}
		}
	}
	
	/**
	 * Same as populateDataFromVO except that cells flagged as custom list columns get no value.
	 */
	private void populateDataFromVOToExcel(HSSFSheet sheet, Map<String, Integer> columnMap, List<TelsaVanExcelRowObject> rowCellValueList) {
		int rowIndex;
		TelsaVanExcelRowObject nvXLRowObject;
		HSSFRow row;
		Map<String, TelsaVanExcelCellVO> rowDataMap;
		TelsaVanExcelCellVO telsaVanExcelCellVO;
		Integer index;
		HSSFCell cell;

		for (rowIndex = 2; rowIndex <= rowCellValueList.size() + 1; rowIndex++) {
			nvXLRowObject = rowCellValueList.get(rowIndex - 2);
			row = sheet.createRow(rowIndex);

			rowDataMap = nvXLRowObject.getRowData();
			
			for (TelsaVanExcelHeaderVO headerVO : headerList) {
				
				telsaVanExcelCellVO = rowDataMap.get(headerVO.getColumnName());
				
				index = columnMap.get(headerVO.getColumnName());
				
				if (index == null) {
					throw new UnsupportedOperationException("Column with name = " + headerVO.getColumnName() + " NOT found");
				}

				cell = row.createCell(index);

				if (headerVO.getColumnOptionsArray() != null) {
					restrictDataRangeInCell(cell, headerVO.getColumnOptionsArray(), false);
				}
				
				OUT.debug("Setting cell value as {}", telsaVanExcelCellVO.getValue());
				
				// Custom list cells are left empty; their choices come from elsewhere, such as a
				// validation from addDataValidation.
				if(!telsaVanExcelCellVO.isCustomListColumn()){
					cell.setCellValue(telsaVanExcelCellVO.getValue());
				}
				
				// A protected column still limits the cell to its value, even when that value was
				// not written.
				if (headerVO.isProtected()) {
					restrictDataRangeInCell(cell, new String[] { telsaVanExcelCellVO.getValue() }, true);
				}

			}

		}
	}
	
	/**
	 * Same as populateData except that cells flagged as custom list columns get no per-cell
	 * value-list drop-down.
	 */
	private void populateDataToExcel(HSSFSheet sheet, Map<String, Integer> columnMap, List<TelsaVanExcelRowObject> rowCellValueList) {
		int rowIndex;
		TelsaVanExcelRowObject nvXLRowObject;
		HSSFRow row;
		HSSFCell cell;
		ColumnElement[] columnElements = spreadsheet.getColumnArray();
		ColumnElement column;
		Integer index;
		PropertyElement property;
		TypeElement type;
		List<String> options;
		TelsaVanExcelCellVO telsaVanExcelCellVO;
		Map<String, TelsaVanExcelCellVO> rowDataMap;
		CreationHelper createHelper = sheet.getWorkbook().getCreationHelper();
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		CellRangeAddressList addressList;
		DVConstraint dvConstraint;
		HSSFDataValidation dataValidation;
		
		for (rowIndex = 2; rowIndex <= rowCellValueList.size() + 1; rowIndex++) {
			nvXLRowObject = rowCellValueList.get(rowIndex - 2);
			row = sheet.createRow(rowIndex);

			rowDataMap = nvXLRowObject.getRowData();
			
			for (String key : rowDataMap.keySet()) {
				index = columnMap.get(key);
				if (index == null) {
					throw new UnsupportedOperationException("Column with name = " + key + " NOT found");
				}

				column = columnElements[index];
				cell = row.createCell(index);

				property = column.getProperty();
				if (property != null) {
					type = property.getType();
					if (type != null) {
						if (type.getName().intValue() == TypeElement.Name.INT_LIST) {
							options = new ArrayList<String>();

							for (OptionElement option : type.getOptionArray()) {
								options.add(option.getStringValue());
							}
							restrictDataRangeInCell(cell, options.toArray(new String[0]), false);
						}
					}
				}

				telsaVanExcelCellVO = rowDataMap.get(key);
				
				if (column.getType() != null) {
					if (CELL_TYPE_NUMERIC.equalsIgnoreCase(column.getType())) {
						cell.getCellStyle().setDataFormat(
								HSSFDataFormat.getBuiltinFormat("0.00"));
						if (telsaVanExcelCellVO.getValue() != null
								&& !(telsaVanExcelCellVO.getValue().isEmpty())) {
							cell.setCellValue(Double.parseDouble(telsaVanExcelCellVO.getValue()));
						}
					} else if (CELL_TYPE_DATE.equalsIgnoreCase(column.getType())) {
						cell.getCellStyle().setDataFormat(
								createHelper.createDataFormat().getFormat(DATE_FORMAT));
						try {
							if (telsaVanExcelCellVO.getValue() != null
									&& !(telsaVanExcelCellVO.getValue().isEmpty())) {
								cell.setCellValue(new Date(dateFormatter.parse(telsaVanExcelCellVO.getValue()).getTime()));
							}
						} catch (ParseException e) {
							OUT.error("Exception", e);
							cell.setCellValue(telsaVanExcelCellVO.getValue());
						}
					} else {
						cell.setCellValue(telsaVanExcelCellVO.getValue());
					}
				} else {
					cell.setCellValue(telsaVanExcelCellVO.getValue());
				}
				
				// Custom list columns are skipped here, so a list validation added elsewhere for
				// that cell is not joined by a second one.
				if(telsaVanExcelCellVO.getValueList()!=null && telsaVanExcelCellVO.getValueList().size()>0 && !telsaVanExcelCellVO.isCustomListColumn()){
					addressList = new CellRangeAddressList(rowIndex, rowIndex, index, index);
					dvConstraint = DVConstraint.createExplicitListConstraint(telsaVanExcelCellVO.getValueList().toArray(new String[0]));
					dataValidation = new HSSFDataValidation(addressList, dvConstraint);
					dataValidation.setSuppressDropDownArrow(false);
					sheet.addValidationData(dataValidation);
				}
				
				if (property != null) {
					// Protected columns accept only their current value, through a one-entry list.
					if (property.getIsProtected()) {
						restrictDataRangeInCell(cell, new String[] { telsaVanExcelCellVO.getValue() }, true);
					}
				}

			}

		}
		
	}
	
	
}
