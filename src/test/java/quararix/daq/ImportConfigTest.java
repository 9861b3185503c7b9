package quararix.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.usermodel.Workbook;
import bof.poi.org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Import templates: the template upload and download, create, update, overwrite, rules, report templates, table fields. */
public class ImportConfigTest {
	static final String RULES = "{\"rules\":[{\"num\":\"1\",\"ruleName\":\"Sales\",\"sheetName\":\"Sheet1\",\"tableName\":\"DS.demo.PUBLIC.SALES\","
			+ "\"dataSourceId\":\"DS.demo\",\"startRowConfig\":{\"type\":\"num\",\"rowNum\":2},\"columnConfigs\":[]}]}";
	static final Pattern CALLBACK = Pattern.compile("doDaqFinishedUpLoad\\((true|false),'(.*?)'\\);");

	@BeforeClass
	public static void boot() throws Exception {
		Host.boot();
	}

	static byte[] template(boolean xlsx) throws Exception {
		return Host.workbook(xlsx, "Sheet1", new Object[]{"ID", "Name", "Amount", "Sold", "Region"});
	}

	/** The upload servlet's callback: success and its argument. */
	static String[] uploadTemplate(String type, String file, byte[] content, String sheet, String row) throws Exception {
		String page = new String(Host.upload("ExcelTemplateUploadServlet", "type", type, "sheet", sheet, "row", row,
				"excelTemplate", new Object[]{file, content}), StandardCharsets.UTF_8);
		Matcher m = CALLBACK.matcher(page);
		assertTrue(page, m.find());
		return new String[]{m.group(1), m.group(2)};
	}

	static JSONObject create(String name, String config, String templateClientId, String extendInfos) throws Exception {
		return (JSONObject) Host.call("createImportConfig", "DAQ_IMPORTCONFIGS", name, name + " alias", "desc", "EXCEL", config, templateClientId, extendInfos);
	}

	static Workbook download(String form) throws Exception {
		return WorkbookFactory.create(new ByteArrayInputStream(Host.post("ExcelTemplateDownloadServlet", form)));
	}

	@Test
	public void uploadsMappingsAndTemplates() throws Exception {
		for (String file : new String[]{"t.xlsx", "t.xls"}) {
			byte[] content = template(file.endsWith("x"));
			JSONObject both = new JSONObject(uploadTemplate("MAPPING_TEMPLATE", file, content, "Sheet1", "1")[1]);
			assertEquals(0, both.getInt("ID"));
			assertEquals(4, both.getInt("REGION"));
			assertEquals(file, both.getString("fileName"));
			assertTrue(both.has("templateClientId"));
			JSONObject mapping = new JSONObject(uploadTemplate("MAPPING", file, content, "Sheet1", "1")[1]);
			assertEquals(1, mapping.getInt("NAME"));
			assertFalse(mapping.has("templateClientId"));
			JSONObject template = new JSONObject(uploadTemplate("TEMPLATE", file, content, "Sheet1", "1")[1]);
			assertEquals(2, template.length());

			assertEquals("false", uploadTemplate("OTHER", file, content, "Sheet1", "1")[0]);
			String[] noSheet = uploadTemplate("MAPPING", file, content, "Nothing", "1");
			assertEquals("false", noSheet[0]);
			assertTrue(noSheet[1].contains("Nothing"));
			assertEquals("false", uploadTemplate("MAPPING", file, content, "Sheet1", "5")[0]);
		}
	}

	@Test
	public void createsWithTemplateAndDownloadsIt() throws Exception {
		String clientId = new JSONObject(uploadTemplate("TEMPLATE", "stored.xlsx", template(true), "Sheet1", "1")[1]).getString("templateClientId");
		JSONObject conf = create("withTemplate", RULES, clientId, null);
		String id = conf.getString("id");
		assertEquals("[[DAQ_IMPORTCONFIGS, DAQ_IMPORTCONFIG, withTemplate alias]]",
				Host.query(Host.REPOSITORY, "SELECT c_pid, c_restype, c_resalias FROM t_restree WHERE c_resid = '" + id + "'").toString());

		Sheet sheet = download("resId=" + id).getSheet("Sheet1");
		assertEquals("Region", sheet.getRow(0).getCell(4).getStringCellValue());

		JSONObject loaded = (JSONObject) Host.call("getImportConfig", id);
		assertEquals("desc", loaded.getString("desc"));
		assertEquals(RULES, loaded.getString("config"));
		assertEquals("[{\"alias\":\"Sales\",\"id\":\"1\"}]", Host.call("getImportConfigRules", id).toString());

		// a deleted template leaves the download with its message
		Host.call("deleteTemplate", id, null);
		String page = new String(Host.post("ExcelTemplateDownloadServlet", "resId=" + id), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Templatedoesnotexist"));
	}

	@Test
	public void templatesLeftInTheSessionCanBeDropped() throws Exception {
		for (String drop : new String[]{"deleteTemplateOnly", "clearTemplateCache"}) {
			String clientId = new JSONObject(uploadTemplate("TEMPLATE", "t.xlsx", template(true), "Sheet1", "1")[1]).getString("templateClientId");
			Host.call(drop, clientId);
			JSONObject conf = create(drop, RULES, clientId, null);
			assertTrue(conf.isNull("templateConfig"));
		}
	}

	@Test
	public void updatesAndOverwrites() throws Exception {
		String clientId = new JSONObject(uploadTemplate("TEMPLATE", "t.xls", template(false), "Sheet1", "1")[1]).getString("templateClientId");
		String id = create("toUpdate", RULES, clientId, null).getString("id");
		Host.call("updateImportConfig", id, "toUpdate", "new alias", "new desc", "EXCEL", RULES, null, null);
		assertEquals("[[new alias, new desc]]", Host.query(Host.REPOSITORY, "SELECT c_resalias, c_resdesc FROM t_restree WHERE c_resid = '" + id + "'").toString());
		JSONObject updated = (JSONObject) Host.call("getImportConfig", id);
		assertEquals("new alias", updated.getString("alias"));
		assertFalse(updated.isNull("templateConfig"));

		String other = RULES.replace("Sales", "Other");
		Host.call("overwriteImportConfig", id, "overwritten", "EXCEL", other, null, null);
		assertEquals(other, ((JSONObject) Host.call("getImportConfig", id)).getString("config"));
		assertTrue(Host.error("overwriteImportConfig", "no-such-node", "d", "EXCEL", other, null, null).contains("no-such-node"));
	}

	@Test
	public void refusesRulesOfAnEmptyConfig() throws Exception {
		String id = create("empty", "{\"rules\":[]}", null, null).getString("id");
		assertEquals("'empty alias'Theimportconfigurationisempty", Host.error("getImportConfigRules", id));
	}

	@Test
	public void findsAndExportsReportTemplates() throws Exception {
		String id = create("report", RULES, null, "{\"templateType\":\"SSREPORTTEMPLATE\",\"ssreportId\":\"R1\"}").getString("id");
		create("plain", RULES, null, "{\"ssreportId\":\"R1\"}");
		JSONArray found = (JSONArray) Host.call("getImportConfigBySpreadsheetId", "R1");
		assertEquals(1, found.length());
		assertEquals(id, found.getJSONObject(0).getString("id"));

		Workbook export = download("resId=" + id + "&paramsInfo=" + java.net.URLEncoder.encode("[{\"id\":\"PARAM.region\",\"value\":\"north\",\"displayValue\":\"North\"}]", "UTF-8"));
		Sheet sheet = export.getSheet("R1");
		assertEquals("north", sheet.getRow(0).getCell(1).getStringCellValue());
	}

	@Test
	public void describesTheFieldsOfATable() throws Exception {
		Host.sql(Host.REPOSITORY, "MERGE INTO t_restree (c_resid, c_resname, c_resalias, c_pid) KEY (c_resid)"
				+ " VALUES ('DS.demo.PUBLIC.SALES.REGION', 'REGION', 'Area', 'DS.demo.PUBLIC.SALES')");
		JSONArray fields = new JSONArray((String) Host.call("getAllFields", "DS.demo.PUBLIC.SALES"));
		assertEquals(5, fields.length());
		String[][] expected = {{"ID", "INTEGER", "false", "true", "ID"}, {"NAME", "STRING", "false", "false", "Customer"},
				{"AMOUNT", "DOUBLE", "true", "false", "AMOUNT"}, {"SOLD", "DATE", "true", "false", "SOLD"}, {"REGION", "STRING", "true", "false", "Area"}};
		for (int i = 0; i < expected.length; i++) {
			JSONObject field = fields.getJSONObject(i);
			assertEquals(expected[i][0], field.getString("name"));
			assertEquals(expected[i][1], field.getString("dataType"));
			assertEquals(expected[i][2], String.valueOf(field.getBoolean("nullAble")));
			assertEquals(expected[i][3], String.valueOf(field.getBoolean("isPrimaryKey")));
			assertEquals(expected[i][4], field.getString("alias"));
		}
		assertEquals(10, fields.getJSONObject(2).getInt("columnSize"));
		assertEquals(2, fields.getJSONObject(2).getInt("decimalDigits"));
	}
}
