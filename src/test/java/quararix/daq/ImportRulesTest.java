/*
 * Tests how the fields of an import rule steer a run through DataAcquisitionServlet into the demo
 * SALES table. A test builds a rule with rule(), which starts from ImportTest.salesRule() and
 * overwrites top-level keys. It turns rows into a file with rows() and sale(), runs it with
 * result() or ImportTest.runImport, and reads the outcome through ids(), ImportTest.sales() or the
 * import log via log(). SALES is emptied before each test, and several tests empty it again
 * between runs.
 */
package quararix.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.daq.excelimport.DefaultRowDataImporter;
import quararix.daq.excelimport.IRuleValidator;
import quararix.daq.excelimport.ImportFileConfig;
import quararix.daq.excelimport.RowData;
import quararix.daq.excelimport.RowDataImporterException;
import quararix.daq.excelimport.RuleValidatorResult;

/** What the rules JSON drives: header rows, start and end rows, sheets, several rules, full mode, custom classes, check rules. */
public class ImportRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Shares ImportTest's boot, which also creates the areas value list that the sales rule's
		// REGION check refers to.
		ImportTest.boot();
	}

	@Before
	public void emptyTable() throws Exception {
		Host.sql(Host.DEMO, "DELETE FROM SALES");
	}

	/**
	 * Each key given in ruleJson replaces the sales rule's key whole, so a nested object such as
	 * endRowConfig is swapped, not merged; "{}" leaves the sales rule unchanged.
	 */
	static JSONObject rule(String ruleJson) {
		JSONObject rule = ImportTest.salesRule();
		JSONObject changes = new JSONObject(ruleJson);
		for (String key : changes.keySet()) {
			rule.put(key, changes.get(key));
		}
		return rule;
	}

	/**
	 * Imports the file as f.xlsx under a fresh config of these rules and returns the first sheet
	 * result, failing the test when the callback reports false.
	 */
	static JSONObject result(byte[] file, JSONObject... rules) throws Exception {
		return ImportTest.sheetResult(ImportTest.runImport(ImportTest.createConfig(rules), "f.xlsx", file));
	}

	static byte[] rows(Object[]... rows) throws Exception {
		return Host.workbook(true, "Sheet1", rows);
	}

	/**
	 * The row passes every check of the sales rule for small ids: the amount equals the id, so it
	 * stays within 0..1000 up to id 1000, and north is in the areas list.
	 */
	static Object[] sale(int id) {
		return new Object[]{id, "N" + id, id, 45000, "north"};
	}

	@Test
	public void findsColumnsByTheirHeaderText() throws Exception {
		// With rowAsExcelColumn and colNameRowNum 1, each excelColumn is a header text looked up
		// in sheet row 1 instead of a column letter.
		JSONObject byHeader = rule("{rowAsExcelColumn:true,colNameRowNum:1}");
		JSONArray columns = byHeader.getJSONArray("columnConfigs");
		String[] headers = {"ID", "Name", "Amount", "Sold", "Region"};
		for (int i = 0; i < headers.length; i++) {
			columns.getJSONObject(i).put("excelColumn", headers[i]);
		}
		// The file's header is the rule's order reversed, so values land right only when matched
		// by text: the first data row gives ID 1, NAME Ann, REGION north. The second row's region,
		// west, fails the list.
		Object[] header = {"Region", "Sold", "Amount", "Name", "ID"};
		byte[] file = rows(header, new Object[]{"north", 45000, 1, "Ann", 1}, new Object[]{"west", 45000, 1, "Cy", 3});
		String configId = ImportTest.createConfig(null, rows(header), byHeader);
		// runImport is called directly because the test needs importTime from the callback's
		// top-level object, which result() drops.
		JSONObject result = new JSONObject(ImportTest.runImport(configId, "f.xlsx", file)[1]);
		assertEquals(1, result.getJSONArray("sheetResults").getJSONObject(0).getInt("successCount"));
		assertEquals("[[1, Ann, 1.00, 2023-03-15, north]]", ImportTest.sales());

		// the error workbook writes the failed row under the same headers, the reason after them
		Sheet errors = WorkbookFactory.create(new ByteArrayInputStream(Host.post("DownloadExcelErrorDataServlet", "configId=" + configId
				+ "&importTime=" + URLEncoder.encode(result.getString("importTime"), "UTF-8")))).getSheet("Sheet1");
		// The reason follows the five copied headers at column 5, and the failed row keeps the
		// file's order, so west sits in column 0.
		assertEquals("Reason", errors.getRow(0).getCell(5).getStringCellValue());
		assertEquals("west", errors.getRow(1).getCell(0).getStringCellValue());
		assertEquals("'west'Notinrange;", errors.getRow(1).getCell(5).getStringCellValue());

		// columns is the array held inside byHeader, so this rename changes the rule of the next
		// import; no header reads Nope and the run fails.
		columns.getJSONObject(1).put("excelColumn", "Nope");
		JSONObject mismatch = result(file, byHeader);
		assertEquals(false, mismatch.getBoolean("success"));
		assertTrue(mismatch.getString("errorMessage"), mismatch.getString("errorMessage").contains("TemplatedoesnotmatchNope"));
	}

	static String ids() throws Exception {
		return Host.query(Host.DEMO, "SELECT ID FROM SALES ORDER BY ID").toString();
	}

	@Test
	public void endsAndSkipsRowsAsConfigured() throws Exception {
		// Sheet rows: 1 header, 2 and 3 sales 1 and 2, 4 blank, 5 and 6 sales 3 and 4.
		byte[] file = rows(ImportTest.HEADER, sale(1), sale(2), null, sale(3), sale(4));
		// A num end row is inclusive: rowNum 3 keeps sheet rows 2 and 3. A column end row stops
		// after the row whose B is N3. emptyRow and endOnBlankRow stop at blank row 4. A column
		// start row begins at the row whose B is N2, replacing the start at row 2. With no end
		// row, the blank row is skipped and all four load.
		String[][] cases = {{"{}", "[[1], [2], [3], [4]]"}, {"{endRowConfig:{type:'num',rowNum:3}}", "[[1], [2]]"},
				{"{endRowConfig:{type:'column',column:'B',columnValue:'N3'}}", "[[1], [2], [3]]"},
				{"{endRowConfig:{type:'emptyRow'}}", "[[1], [2]]"}, {"{endOnBlankRow:true}", "[[1], [2]]"},
				{"{startRowConfig:{type:'column',column:'B',columnValue:'N2'}}", "[[2], [3], [4]]"}};
		for (String[] c : cases) {
			// @Before runs once per test, so each case clears the table itself.
			emptyTable();
			result(file, rule(c[0]));
			assertEquals(c[0], c[1], ids());
		}
		emptyTable();
		// With skipBlankRow false the blank row counts as a fifth row and is the one exception.
		JSONObject blankKept = result(file, rule("{skipBlankRow:false}"));
		assertEquals(5, blankKept.getInt("totalCount"));
		assertEquals(1, blankKept.getInt("exceptionCount"));
	}

	@Test
	public void picksSheetsAndRules() throws Exception {
		byte[] file = rows(ImportTest.HEADER, sale(1), sale(2), sale(3));
		// Sheet Other is not in the file, yet with sheetIndex 0 the rule still reads Sheet1.
		result(file, rule("{sheetName:'Other',sheetIndex:0}"));
		assertEquals("[[1], [2], [3]]", ids());

		emptyTable();
		// first reads only sheet row 2 and second starts at row 4, so together they load IDs 1 and
		// 3 and skip ID 2.
		JSONObject first = rule("{num:'1',ruleName:'first',endRowConfig:{type:'num',rowNum:2}}");
		JSONObject second = rule("{num:'2',ruleName:'second',startRowConfig:{type:'num',rowNum:4}}");
		JSONArray both = new JSONObject(ImportTest.runImport(ImportTest.createConfig(first, second), "f.xlsx", file)[1]).getJSONArray("sheetResults");
		assertEquals(2, both.length());
		assertEquals("second", both.getJSONObject(1).getString("ruleName"));
		assertEquals("[[1], [3]]", ids());

		emptyTable();
		// selectedRuleIds 2 runs only the rule whose num is 2, so only ID 3 is stored.
		JSONArray selected = new JSONObject(ImportTest.runImport(ImportTest.createConfig(first, second), "f.xlsx", file, "selectedRuleIds", "2")[1]).getJSONArray("sheetResults");
		assertEquals(1, selected.length());
		assertEquals("[[3]]", ids());
	}

	@Test
	public void emptiesTheTableInFullMode() throws Exception {
		// Full mode removes row 99 before loading, leaving only ID 1.
		Host.sql(Host.DEMO, "INSERT INTO SALES(ID, NAME) VALUES (99, 'old')");
		result(rows(ImportTest.HEADER, sale(1)), rule("{dataprocessMode:'Full'}"));
		assertEquals("[[1]]", ids());

		// a table that cannot be emptied fails the import and is left as it was; an unreadable file fails it too,
		// and neither keeps a connection open
		String sessions = Host.query(Host.DEMO, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").toString();
		// SALES_NOTE references ID 1, so emptying SALES fails; sale 2 is not stored either and
		// SALES stays [[1]].
		Host.sql(Host.DEMO, "CREATE TABLE SALES_NOTE(SALE INT REFERENCES SALES(ID))", "INSERT INTO SALES_NOTE VALUES (1)");
		try {
			assertEquals("false", ImportTest.runImport(ImportTest.createConfig(rule("{dataprocessMode:'Full'}")), "f.xlsx", rows(ImportTest.HEADER, sale(2)))[0]);
			assertEquals("[[1]]", ids());
		} finally {
			Host.sql(Host.DEMO, "DROP TABLE SALES_NOTE");
		}
		assertEquals("false", ImportTest.runImport(ImportTest.createConfig(rule("{}")), "f.xlsx", "not a workbook".getBytes())[0]);
		assertEquals(sessions, Host.query(Host.DEMO, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").toString());
	}

	@Test
	public void readsEachRowsDateInItsOwnFormat() throws Exception {
		// Each Sold value is read in its own form: dash text, slash text with unpadded parts, and
		// the numeric serial 45000.
		result(rows(ImportTest.HEADER, new Object[]{1, "A", 1, "2023-1-5", "north"}, new Object[]{2, "B", 1, "2023/1/6", "north"},
				new Object[]{3, "C", 1, 45000, "north"}), rule("{}"));
		assertEquals("[[1, 2023-01-05], [2, 2023-01-06], [3, 2023-03-15]]", Host.query(Host.DEMO, "SELECT ID, SOLD FROM SALES ORDER BY ID").toString());
	}

	@Test
	public void failsTheRowOfAnUpdateWithoutKeyColumns() throws Exception {
		Host.sql(Host.DEMO, "INSERT INTO SALES(ID, NAME) VALUES (1, 'old')");
		JSONObject noKey = rule("{primaryKeyRule:'update',checkRules:[{type:'primary',fieldName:'ID'}]}");
		// With no key column, update mode cannot update ID 1: that row is logged and keeps its old
		// name, while ID 2 is inserted as the one success.
		noKey.getJSONArray("columnConfigs").getJSONObject(0).put("isPrimaryKey", false);
		String id = ImportTest.createConfig(noKey);
		JSONObject result = ImportTest.sheetResult(ImportTest.runImport(id, "f.xlsx", rows(ImportTest.HEADER, sale(1), sale(2))));
		assertEquals(1, result.getInt("successCount"));
		assertTrue(log(id), log(id).contains("MissingUPDATEstatement"));
		assertEquals("[[1, old], [2, N2]]", Host.query(Host.DEMO, "SELECT ID, NAME FROM SALES ORDER BY ID").toString());
	}

	/** A row importer of the project's users: upper-cases the name before inserting. */
	public static class UpperCaseNames extends DefaultRowDataImporter {
		/**
		 * Upper-cases cell 1, the NAME value from column B, before the default insert runs.
		 */
		@Override
		public List<RowDataImporterException> insert(RowData rowData, ImportFileConfig config, List<RowDataImporterException> exs) throws Exception {
			rowData.modifyCellValue(1, rowData.getCell(1).toUpperCase());
			return super.insert(rowData, config, exs);
		}
	}

	/** A rule validator of the project's users: only even ids pass. */
	public static class EvenIds implements IRuleValidator {
		/**
		 * Cell 0 is the ID from column A; odd IDs fail with the message odd.
		 */
		public RuleValidatorResult valid(quararix.net.sf.json.JSONObject colConfig, RowData rowData, ImportFileConfig conf) {
			return new RuleValidatorResult(Integer.parseInt(rowData.getCell(0)) % 2 == 0, "odd");
		}
	}

	@Test
	public void loadsCustomRowImportersAndValidatorsByName() throws Exception {
		// getName gives the binary name of a nested class, with a dollar sign before
		// UpperCaseNames or EvenIds.
		JSONObject custom = rule("{}").put("processRowClass", UpperCaseNames.class.getName()).put("ruleValidClass", EvenIds.class.getName());
		JSONObject result = result(rows(ImportTest.HEADER, sale(1), sale(2)), custom);
		// sale(1) fails EvenIds and sale(2) passes, so only ID 2 is stored.
		assertEquals(1, result.getInt("successCount"));
		assertEquals("[[2, N2, 2.00, 2023-03-15, north]]", ImportTest.sales());
		assertEquals(false, result(rows(ImportTest.HEADER, sale(2)), rule("{processRowClass:'no.such.Importer'}")).getBoolean("success"));
	}

	/**
	 * Row numbers count data rows from 1, so the third row under the header is logged as 3.
	 */
	static String log(String configId) throws Exception {
		return Host.query(Host.REPOSITORY, "SELECT c_rownum, c_erroinfo FROM t_daq_import_log WHERE c_configid = '" + configId + "' ORDER BY c_rownum").toString();
	}

	@Test
	public void checksEachRule() throws Exception {
		JSONObject columnRules = rule("{}");
		JSONArray columns = columnRules.getJSONArray("columnConfigs");
		columns.getJSONObject(1).put("checkRules", new JSONArray("[{type:'length',length:4}]"));
		columns.getJSONObject(4).put("checkRules", new JSONArray("[{type:'regular_expression',expression:'[a-z]+',expressionDesc:'lower'},"
				+ "{type:'value_list',valueListId:'VALUELIST.demo.areas'}]"));
		String id = ImportTest.createConfig(columnRules);
		// Ann passes everything; Bobby has 5 letters, 2000 is above 1000 and North is capitalised.
		ImportTest.runImport(id, "f.xlsx", rows(ImportTest.HEADER, new Object[]{1, "Ann", 10, 45000, "north"},
				new Object[]{2, "Bobby", 10, 45000, "north"}, new Object[]{3, "Cy", 2000, 45000, "north"}, new Object[]{4, "Di", 10, 45000, "North"}));
		String log = log(id);
		assertTrue(log, log.contains("[2, [{\"excelColumn\":\"B\",\"erroCode\":\"COLUMN_CHECKRULES_FAILED\",\"message\":\"'Bobby'Characterlengthgreaterthan4\"}]]"));
		assertTrue(log, log.contains("\"message\":\"2000>1000\""));
		// North fails both the lower-case expression and the value list, and both messages are
		// logged, so one failing check does not skip the column's others.
		assertTrue(log, log.contains("'North'Donotmeettherules'lower'") && log.contains("'North'Notinrange"));

		// column_data_exists rejects a row whose NAME is already stored, and NAME also gets a
		// strict yyyy-MM-dd format.
		JSONObject rowRules = rule("{checkRules:[{type:'column_data_exists',fieldName:'NAME'}]}");
		rowRules.getJSONArray("columnConfigs").getJSONObject(1).put("checkRules", new JSONArray("[{type:'date',formatString:'yyyy-MM-dd'}]"));
		id = ImportTest.createConfig(rowRules);
		// ID 5 is stored; ID 6 has unpadded text; ID 7 repeats ID 5's NAME; ID 1 remains from this
		// test's first import.
		ImportTest.runImport(id, "f.xlsx", rows(ImportTest.HEADER, new Object[]{5, "2023-01-05"}, new Object[]{6, "2023-1-5"},
				new Object[]{7, "2023-01-05"}, new Object[]{1, "2023-01-07"}));
		log = log(id);
		assertTrue(log, log.contains("[2, [{\"excelColumn\":\"B\",\"erroCode\":\"COLUMN_CHECKRULES_FAILED\",\"message\":\"'2023-1-5'Dateformatdoesnotconformtoyyyy-MM-dd\"}]]"));
		// The repeated NAME fails as data row 3 with CHECKRULES_FAILED, and the stored ID fails as
		// data row 4 on column A with CHECKRULES_PRIMARY_FAILED.
		assertTrue(log, log.contains("[3, [{\"excelColumn\":\"B\",\"erroCode\":\"CHECKRULES_FAILED\",\"message\":\"Databasealreadyexistsinthelineofdata\"}]]"));
		assertTrue(log, log.contains("[4, [{\"excelColumn\":\"A\",\"erroCode\":\"CHECKRULES_PRIMARY_FAILED\",\"message\":\"Databasealreadyexistsinthelineofdata\"}]]"));
	}
}
