package quararix.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the rules JSON drives: header rows, start and end rows, sheets, several rules, full mode, custom classes, check rules. */
public class ImportRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		ImportTest.boot();
	}

	@Before
	public void emptyTable() throws Exception {
		Host.sql(Host.DEMO, "DELETE FROM SALES");
	}

	static JSONObject rule(String ruleJson) {
		JSONObject rule = ImportTest.salesRule();
		JSONObject changes = new JSONObject(ruleJson);
		for (String key : changes.keySet()) {
			rule.put(key, changes.get(key));
		}
		return rule;
	}

	static JSONObject result(byte[] file, JSONObject... rules) throws Exception {
		return ImportTest.sheetResult(ImportTest.runImport(ImportTest.createConfig(rules), "f.xlsx", file));
	}

	static byte[] rows(Object[]... rows) throws Exception {
		return Host.workbook(true, "Sheet1", rows);
	}

	static Object[] sale(int id) {
		return new Object[]{id, "N" + id, id, 45000, "north"};
	}

	@Test
	public void findsColumnsByTheirHeaderText() throws Exception {
		JSONObject byHeader = rule("{rowAsExcelColumn:true,colNameRowNum:1}");
		JSONArray columns = byHeader.getJSONArray("columnConfigs");
		String[] headers = {"ID", "Name", "Amount", "Sold", "Region"};
		for (int i = 0; i < headers.length; i++) {
			columns.getJSONObject(i).put("excelColumn", headers[i]);
		}
		Object[] header = {"Region", "Sold", "Amount", "Name", "ID"};
		byte[] file = rows(header, new Object[]{"north", 45000, 1, "Ann", 1}, new Object[]{"west", 45000, 1, "Cy", 3});
		String configId = ImportTest.createConfig(null, rows(header), byHeader);
		JSONObject result = new JSONObject(ImportTest.runImport(configId, "f.xlsx", file)[1]);
		assertEquals(1, result.getJSONArray("sheetResults").getJSONObject(0).getInt("successCount"));
		assertEquals("[[1, Ann, 1.00, 2023-03-15, north]]", ImportTest.sales());

		// the error workbook writes the failed row under the same headers, the reason after them
		Sheet errors = WorkbookFactory.create(new ByteArrayInputStream(Host.post("DownloadExcelErrorDataServlet", "configId=" + configId
				+ "&importTime=" + URLEncoder.encode(result.getString("importTime"), "UTF-8")))).getSheet("Sheet1");
		assertEquals("Reason", errors.getRow(0).getCell(5).getStringCellValue());
		assertEquals("west", errors.getRow(1).getCell(0).getStringCellValue());
		assertEquals("'west'Notinrange;", errors.getRow(1).getCell(5).getStringCellValue());

		columns.getJSONObject(1).put("excelColumn", "Nope");
		JSONObject mismatch = result(file, byHeader);
		assertEquals(false, mismatch.getBoolean("success"));
		assertTrue(mismatch.getString("errorMessage"), mismatch.getString("errorMessage").contains("TemplatedoesnotmatchNope"));
	}
}
