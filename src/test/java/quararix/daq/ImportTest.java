/*
 * Runs imports of the sales rule through DataAcquisitionServlet and checks the stored rows, the
 * per-row error log and the error workbook downloads. createConfig stores rules, with an uploaded
 * template when one is given, and returns a config id. runImport uploads a file under that id and
 * pulls the success flag and JSON argument out of the page's callback script, and sheetResult
 * insists on success and takes the first sheet's result. boot creates the areas value list once;
 * each test starts with an empty SALES table, and some also write the repository's parameter and
 * log tables.
 */
package quararix.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.poi.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.usermodel.Workbook;
import bof.poi.org.apache.poi.ss.usermodel.WorkbookFactory;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Running an import through DataAcquisitionServlet, and its error log. */
public class ImportTest {
	/**
	 * Group 1 is the success flag and group 2 the JSON argument, taken greedily up to the last );
	 * on that line.
	 */
	static final Pattern CALLBACK = Pattern.compile("doImportFormSubmitCallback\\((true|false),'excelimport',(.*)\\);");

	static final Object[] HEADER = {"ID", "Name", "Amount", "Sold", "Region"};

	@BeforeClass
	public static void boot() throws Exception {
		Host.boot();
		// Creates a static list named areas in DS.demo with north and south; its id becomes
		// VALUELIST.demo.areas, which the sales rule's REGION check uses.
		Host.rmi("DataAcquisitionModule", "createValueList", "DS.demo", "DAQ_VALUE_LIST_SETTINGS", "areas", "Areas", "", "STATIC", "[[\"north\"],[\"south\"]]", null);
	}

	@Before
	public void emptyTable() throws Exception {
		Host.sql(Host.DEMO, "DELETE FROM SALES");
	}

	static JSONObject column(String field, String excelColumn, String type) {
		return new JSONObject().put("fieldName", field).put("excelColumn", excelColumn).put("type", type);
	}

	/** The sales rule: Sheet1 from row 2, columns A..E, ID the key, REGION in the value list, AMOUNT between 0 and 1000. */
	static JSONObject salesRule() {
		// NAME is limited to 10 characters, so the 14-letter name in salesFile fails.
		JSONArray columns = new JSONArray()
				.put(column("ID", "A", "INTEGER").put("isPrimaryKey", true).put("isNullable", false))
				.put(column("NAME", "B", "STRING").put("size", 10).put("isNullable", false))
				.put(column("AMOUNT", "C", "DOUBLE").put("checkRules", new JSONArray().put(new JSONObject("{type:'between',minValue:'0',maxValue:'1000'}"))))
				.put(column("SOLD", "D", "DATE").put("sqlType", "DATE"))
				.put(column("REGION", "E", "STRING").put("checkRules", new JSONArray().put(new JSONObject("{type:'value_list',valueListId:'VALUELIST.demo.areas'}"))));
		// exceptionRule continue logs a failing row and goes on, so one file can give both
		// successes and exceptions.
		return new JSONObject().put("num", "1").put("ruleName", "Sales").put("sheetName", "Sheet1").put("dataSourceId", "DS.demo")
				.put("tableName", "DS.demo.PUBLIC.SALES").put("startRowConfig", new JSONObject("{type:'num',rowNum:2}"))
				.put("exceptionRule", "continue").put("columnConfigs", columns);
	}

	static String createConfig(JSONObject... rules) throws Exception {
		return createConfig(null, null, rules);
	}

	/** A config with these rules, and with this template when it is given. */
	static String createConfig(String alias, byte[] template, JSONObject... rules) throws Exception {
		String clientId = null;
		if (template != null) {
			// The file name tells the upload its format: an xlsx file is a zip archive, whose
			// bytes start with P, and anything else is named .xls.
			String page = new String(Host.upload("ExcelTemplateUploadServlet", "type", "TEMPLATE", "excelTemplate",
					new Object[]{template[0] == 'P' ? "template.xlsx" : "template.xls", template}), StandardCharsets.UTF_8);
			// The page returns the uploaded template's client id, which createImportConfig takes
			// to attach the template to the config.
			Matcher m = Pattern.compile("templateClientId\":\"(\\w+)").matcher(page);
			assertTrue(page, m.find());
			clientId = m.group(1);
		}
		JSONObject config = new JSONObject().put("rules", new JSONArray(rules));
		// The rules are stored under the key rules; the returned object holds the new config's id.
		return ((JSONObject) Host.call("createImportConfig", "DAQ_IMPORTCONFIGS", "import", alias, "", "EXCEL", config.toString(), clientId, null)).getString("id");
	}

	/** Uploads a file to DataAcquisitionServlet; the callback's success and its argument. */
	static String[] runImport(String configId, String fileName, byte[] content, Object... fields) throws Exception {
		// Fields go in name, value pairs: type and id, then the extra fields, then the file as a
		// name with its bytes. With fields selectedRuleIds, 2 the array has 8 entries and the file
		// pair sits at 6 and 7, so fields must come in pairs.
		Object[] all = new Object[fields.length + 6];
		all[0] = "type";
		all[1] = "excelimport";
		all[2] = "id";
		all[3] = configId;
		System.arraycopy(fields, 0, all, 4, fields.length);
		all[all.length - 2] = "file";
		all[all.length - 1] = new Object[]{fileName, content};
		String page = new String(Host.upload("DataAcquisitionServlet", all), StandardCharsets.UTF_8);
		Matcher m = CALLBACK.matcher(page);
		assertTrue(page, m.find());
		// Returns the flag as the text true or false, followed by the raw JSON argument.
		return new String[]{m.group(1), m.group(2)};
	}

	static JSONObject sheetResult(String[] callback) {
		// The callback's JSON is the failure message when the import reports false.
		assertEquals(callback[1], "true", callback[0]);
		return new JSONObject(callback[1]).getJSONArray("sheetResults").getJSONObject(0);
	}

	static String sales() throws Exception {
		return Host.query(Host.DEMO, "SELECT ID, NAME, AMOUNT, SOLD, REGION FROM SALES ORDER BY ID").toString();
	}

	static byte[] salesFile(boolean xlsx) throws Exception {
		// Ann and Bob pass; Cy's region west is not in the list, and the 14-letter name breaks the
		// size of 10. The Sold serials 45000 to 45003 are one day apart.
		return Host.workbook(xlsx, "Sheet1", HEADER, new Object[]{1, "Ann", 10.5, 45000, "north"}, new Object[]{2, "Bob", 20, 45001, "south"},
				new Object[]{3, "Cy", 5, 45002, "west"}, new Object[]{4, "Waytoolongname", 5, 45003, "north"});
	}

	@Test
	public void importsXlsxAndXls() throws Exception {
		for (boolean xlsx : new boolean[]{true, false}) {
			// Each format gets an empty table and a new config, so both rounds expect the same
			// counts and log.
			emptyTable();
			String id = createConfig(salesRule());
			JSONObject result = sheetResult(runImport(id, xlsx ? "sales.xlsx" : "sales.xls", salesFile(xlsx)));
			assertEquals("Sheet1", result.getString("sheetName"));
			assertEquals("Sales", result.getString("ruleName"));
			assertEquals(4, result.getInt("totalCount"));
			assertEquals(2, result.getInt("successCount"));
			assertEquals(2, result.getInt("exceptionCount"));
			assertEquals("[[1, Ann, 10.50, 2023-03-15, north], [2, Bob, 20.00, 2023-03-16, south]]", sales());
			// Log row numbers count data rows, so Cy is 3 and the long name 4.
			String log = Host.query(Host.REPOSITORY, "SELECT c_rownum, c_erroinfo FROM t_daq_import_log WHERE c_configid = '" + id + "' ORDER BY c_rownum").toString();
			assertTrue(log, log.startsWith("[[3, [{\"excelColumn\":\"E\",\"erroCode\":\"COLUMN_CHECKRULES_FAILED\",\"message\":\"'west'Notinrange\"}]], [4,"));
			// The message names column B, the value cut to its first 10 characters with dots, and
			// the limit.
			assertTrue(log, log.contains("'B'Columnvalues'Waytoolong...'Characterlengthexceeding10"));
		}
	}

	@Test
	public void updatesRowsOnTheirPrimaryKey() throws Exception {
		runImport(createConfig(salesRule()), "sales.xlsx", salesFile(true));
		// update matches rows on the key column ID, so both changed rows overwrite the stored ones
		// instead of failing.
		String id = createConfig(salesRule().put("primaryKeyRule", "update"));
		byte[] changed = Host.workbook(true, "Sheet1", HEADER, new Object[]{1, "Anna", 11, 45000, "south"}, new Object[]{2, "Bo", 21, 45001, "north"});
		JSONObject result = sheetResult(runImport(id, "sales.xlsx", changed));
		assertEquals(2, result.getInt("successCount"));
		assertEquals(0, result.getInt("exceptionCount"));
		assertEquals("[[1, Anna, 11.00, 2023-03-15, south], [2, Bo, 21.00, 2023-03-16, north]]", sales());
	}

	@Test
	public void stopsAtTheFirstBadRow() throws Exception {
		// stop ends the run at Cy, sheet row 4 counting the header; the message uses that sheet
		// row, and nothing is stored, not even Ann and Bob read before it.
		String id = createConfig(salesRule().put("exceptionRule", "stop"));
		JSONObject result = sheetResult(runImport(id, "sales.xls", salesFile(false)));
		assertEquals(false, result.getBoolean("success"));
		assertEquals("Rows[4]:'west'Notinrange", result.getString("errorMessage"));
		assertEquals("[]", sales());

		// A workbook without Sheet1 fails the whole import, not only a sheet result.
		String[] noSheet = runImport(id, "other.xlsx", Host.workbook(true, "Other", HEADER));
		assertEquals("false", noSheet[0]);
		assertTrue(noSheet[1], noSheet[1].contains("Importexcelfiledoesnotexistanyofthefollowingsheet Sheet1!"));
	}

	static JSONObject binding(String field, String type, String bindingType) {
		return new JSONObject().put("fieldName", field).put("type", type).put("bindingType", bindingType);
	}

	static JSONObject generator(String field, String type, String className) {
		// Binds the field to a generator class of quararix.daq.excelimport given by its simple
		// name.
		return binding(field, type, "BindingJavaClass").put("javaClassName", "quararix.daq.excelimport." + className);
	}

	@Test
	public void bindsColumnsToCellsGeneratorsValuesAndParameters() throws Exception {
		// IF NOT EXISTS and MERGE let the setup run again on the same databases.
		Host.sql(Host.DEMO, "CREATE TABLE IF NOT EXISTS BOUND(ROWNO INT PRIMARY KEY, UID VARCHAR(40), CREATED TIMESTAMP, USERNAME VARCHAR(20),"
				+ " USERALIAS VARCHAR(20), CELL VARCHAR(20), FIXED VARCHAR(20), KEYCOL VARCHAR(40), PARAMV VARCHAR(20))");
		Host.sql(Host.REPOSITORY, "MERGE INTO t_parameter (c_id, c_name, c_alias, c_datasrcid, c_defaultvalue, c_standbytype)"
				+ " KEY (c_id) VALUES ('PARAM.batch', 'batch', 'Batch', 'DS.demo', 'B-42', 'STATIC')");
		// Generators fill the row number, a 33-character id, the time and the current user's id
		// and name; BindingCell copies cell C1 into every row; GenerateUUIDByColumns joins A and B
		// with an underscore, giving x_y; BindingParam takes PARAM.batch, whose default is B-42.
		JSONArray columns = new JSONArray().put(generator("ROWNO", "INTEGER", "CurrentRowNumCellDataGenerator"))
				.put(generator("UID", "STRING", "IDCellDataGenerator")).put(generator("CREATED", "DATETIME", "CurrentTimeCellDataGenerator"))
				.put(generator("USERNAME", "STRING", "CurrentUserIDCellDataGenerator")).put(generator("USERALIAS", "STRING", "CurrentUserNameCellDataGenerator"))
				.put(binding("CELL", "STRING", "BindingCell").put("excelRow", 1).put("excelColumn", "C"))
				.put(binding("FIXED", "STRING", "BindingFixedValue").put("fixedValue", "fixed"))
				.put(binding("KEYCOL", "STRING", "GenerateUUIDByColumns").put("excelColumns", "A,B"))
				.put(binding("PARAMV", "STRING", "BindingParam").put("paramId", "PARAM.batch").put("paramName", "batch"));
		JSONObject rule = new JSONObject().put("num", "1").put("ruleName", "Bound").put("sheetName", "Sheet1").put("dataSourceId", "DS.demo")
				.put("tableName", "DS.demo.PUBLIC.BOUND").put("startRowConfig", new JSONObject("{type:'num',rowNum:2}")).put("columnConfigs", columns);
		String id = createConfig(rule);

		// getAllParams lists the config's parameters with their defaults and a clientId naming the
		// parameter panel that the import then passes as parameterPanelBOId.
		JSONObject params = (JSONObject) Host.call("getAllParams", id);
		assertEquals("B-42", params.getJSONArray("params").getJSONObject(0).getString("value"));
		String panel = params.getString("clientId");
		// Sheet rows 2 and 3 are the data, from the start row of 2; row 1 only holds the bound
		// cell C1.
		byte[] file = Host.workbook(true, "Sheet1", new Object[]{"head", null, "cellvalue"}, new Object[]{"x", "y"}, new Object[]{"p", "q"});
		JSONObject result = sheetResult(runImport(id, "bound.xlsx", file, "parameterPanelBOId", panel));
		assertEquals(2, result.getInt("successCount"));
		String rows = Host.query(Host.DEMO, "SELECT ROWNO, LENGTH(UID), CREATED IS NOT NULL, USERNAME, USERALIAS, CELL, FIXED, KEYCOL, PARAMV FROM BOUND ORDER BY ROWNO").toString();
		assertEquals("[[1, 33, TRUE, admin, Administrator, cellvalue, fixed, x_y, B-42], [2, 33, TRUE, admin, Administrator, cellvalue, fixed, p_q, B-42]]", rows);

		Host.call("closeExcelImportExecutorView", panel);
		// Closing the panel drops its session attribute.
		assertEquals(null, quararix.oltp.FreeQueryModule.getInstance().getStateModule().getSessionAttribute(panel));

		// a parameter of no data source
		Host.sql(Host.REPOSITORY, "MERGE INTO t_parameter (c_id, c_name, c_alias, c_defaultvalue, c_standbytype)"
				+ " KEY (c_id) VALUES ('PARAM.free', 'free', 'Free', 'F-1', 'STATIC')");
		// columns is shared with rule, so index 8, the PARAMV binding, now points at a parameter
		// with no data source, and its default is still read.
		columns.getJSONObject(8).put("paramId", "PARAM.free");
		params = (JSONObject) Host.call("getAllParams", createConfig(rule));
		assertEquals("F-1", params.getJSONArray("params").getJSONObject(0).getString("value"));
	}

	@Test
	public void checksAgainstAnSqlValueListWithParameters() throws Exception {
		// The query yields north and east only when ^P_PARAM.batch^ is B-42, the parameter's
		// default.
		Host.call("createValueList", "DS.demo", "DAQ_VALUE_LIST_SETTINGS", "zones", "Zones", "", "SQL",
				"SELECT X AS ZONE FROM (VALUES ('north'), ('east')) T(X) WHERE ^P_PARAM.batch^ = 'B-42'", "{\"sql_value\":\"ZONE\"}");
		JSONObject rule = salesRule();
		rule.getJSONArray("columnConfigs").getJSONObject(4).getJSONArray("checkRules").getJSONObject(0).put("valueListId", "VALUELIST.demo.zones");
		String id = createConfig(rule);
		String panel = ((JSONObject) Host.call("getAllParams", id)).getString("clientId");
		JSONObject result = sheetResult(runImport(id, "sales.xlsx", salesFile(true), "parameterPanelBOId", panel));
		// Only Ann passes: Bob's and Cy's regions are not in the list, and the long name breaks
		// its size.
		assertEquals(1, result.getInt("successCount"));
		assertEquals("[[1, Ann, 10.50, 2023-03-15, north]]", sales());

		String[] noPanel = runImport(id, "sales.xlsx", salesFile(true));
		assertEquals("false", noPanel[0]);
		// Without parameterPanelBOId the whole import fails with a session message.
		assertTrue(noPanel[1], noPanel[1].contains("Sessionfailedpleasereopentheimplementation"));
	}

	@Test
	public void keepsListsDownloadsAndDeletesTheErrorLog() throws Exception {
		// The config gets the alias Logged and an xlsx template holding only the header row.
		String id = createConfig("Logged", Host.workbook(true, "Sheet1", HEADER), salesRule());
		String importTime = new JSONObject(runImport(id, "sales.xlsx", salesFile(true))[1]).getString("importTime");
		// The pause keeps the two import times apart; emptying the table lets Ann and Bob load
		// again, so only Cy and the long name fail twice.
		Thread.sleep(1000);
		emptyTable();
		runImport(id, "sales.xlsx", salesFile(true));

		JSONArray imports = (JSONArray) Host.call("getErrorDataList", id, "2000-01-01 00:00", "2100-01-01 00:00");
		// Both imports are listed, the first at index 1, each with its two failed rows.
		assertEquals(2, imports.length());
		assertEquals("Logged", imports.getJSONObject(1).getString("configName"));
		assertEquals(importTime, imports.getJSONObject(1).getString("importTime"));
		assertEquals(2, imports.getJSONObject(1).getInt("count"));

		Workbook errors = WorkbookFactory.create(new ByteArrayInputStream(Host.post("DownloadExcelErrorDataServlet",
				"configId=" + id + "&importTime=" + URLEncoder.encode(importTime, "UTF-8") + "&fileName=errors.xls")));
		// The download asks for errors.xls yet comes back as xlsx, the template's format; the
		// reason follows the five header columns.
		assertTrue(errors instanceof XSSFWorkbook);
		Sheet sheet = errors.getSheet("Sheet1");
		assertEquals("Region", sheet.getRow(0).getCell(4).getStringCellValue());
		assertEquals("Cy", sheet.getRow(1).getCell(1).getStringCellValue());
		assertEquals("'west'Notinrange;", sheet.getRow(1).getCell(5).getStringCellValue());
		assertEquals("Waytoolongname", sheet.getRow(2).getCell(1).getStringCellValue());

		// Two imports with two failed rows each give 4 deleted log rows.
		assertEquals("4", Host.call("deleteImportErrorLog", id, "2000-01-01 00:00", "2100-01-01 00:00"));
		assertEquals(0, ((JSONArray) Host.call("getErrorDataList", id, "2000-01-01 00:00", "2100-01-01 00:00")).length());
		emptyTable();
		runImport(createConfig(salesRule()), "sales.xlsx", salesFile(true));
		// clearImportErrorLog clears the log of every config; at least the two rows just logged
		// are counted, and the table ends empty.
		assertTrue(Integer.parseInt((String) Host.call("clearImportErrorLog")) >= 2);
		assertEquals("[[0]]", Host.query(Host.REPOSITORY, "SELECT COUNT(*) FROM t_daq_import_log").toString());
	}

	@Test
	public void writesManyFailedRowsIntoAnXlsTemplate() throws Exception {
		// 700 data rows follow the header, each failing on the region west.
		Object[][] rows = new Object[701][];
		rows[0] = HEADER;
		for (int i = 1; i < rows.length; i++) {
			rows[i] = new Object[]{i, "N" + i, 1, 45000, "west"};
		}
		String id = createConfig("Many", Host.workbook(false, "Sheet1", HEADER), salesRule());
		String importTime = new JSONObject(runImport(id, "many.xlsx", Host.workbook(true, "Sheet1", rows))[1]).getString("importTime");
		Workbook errors = WorkbookFactory.create(new ByteArrayInputStream(Host.post("DownloadExcelErrorDataServlet",
				"configId=" + id + "&importTime=" + URLEncoder.encode(importTime, "UTF-8"))));
		// The xls template makes the download an HSSF workbook; with the header in row 0, row 700
		// holds the 700th failed row, N700.
		assertTrue(errors instanceof HSSFWorkbook);
		assertEquals("N700", errors.getSheet("Sheet1").getRow(700).getCell(1).getStringCellValue());
	}
}
