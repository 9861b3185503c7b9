/*
 * Exercises value lists and the module's small calls through Host: creating, updating and reading
 * static and SQL value lists, the errors for a missing data source or list, loading list values
 * from an uploaded text file, registering a cell data generator, testing a regular expression and
 * creating a business view. Value lists are nodes of the repository's resource tree under
 * DAQ_VALUE_LIST_SETTINGS, so their alias is kept there too.
 */
package quararix.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.oltp.FreeQueryModule;

/** Value lists, loading a value list file, and the small calls. */
public class ValueListTest {
	@BeforeClass
	public static void boot() throws Exception {
		Host.boot();
	}

	@Test
	public void createsUpdatesAndReadsValueLists() throws Exception {
		// The id joins VALUELIST, the data source id without its DS prefix, and the name: DS.demo
		// and regions give VALUELIST.demo.regions. A STATIC value is a JSON array of one-value
		// rows.
		JSONObject fixed = (JSONObject) Host.call("createValueList", "DS.demo", "DAQ_VALUE_LIST_SETTINGS", "regions", "Regions", "d", "STATIC", "[[\"north\"],[\"south\"]]", null);
		assertEquals("VALUELIST.demo.regions", fixed.getString("id"));
		// An SQL list takes the query plus JSON naming the result column whose values form the
		// list.
		JSONObject sql = (JSONObject) Host.call("createValueList", "DS.demo", "DAQ_VALUE_LIST_SETTINGS", "regionsSql", "Regions", "d", "SQL", "SELECT 'north' AS REGION", "{\"sql_value\":\"REGION\"}");
		assertEquals("VALUELIST.demo.regionsSql", sql.getString("id"));
		assertEquals("[[DAQ_VALUE_LIST_SETTINGS, DAQ_VALUE_LIST_SETTING]]", Host.query(Host.REPOSITORY,
				"SELECT c_pid, c_restype FROM t_restree WHERE c_resid = 'VALUELIST.demo.regions'").toString());

		// The update replaces alias, description, type and value, and the tree node's alias
		// follows.
		Host.call("updateValueList", "VALUELIST.demo.regions", "All regions", "d2", "STATIC", "[[\"east\"]]", null);
		JSONObject read = (JSONObject) Host.call("getValueListById", "VALUELIST.demo.regions");
		assertEquals("All regions", read.getString("alias"));
		assertEquals("[[\"east\"]]", read.getString("value"));
		assertEquals("DS.demo", read.getJSONObject("dataSource").getString("id"));
		assertEquals("[[All regions]]", Host.query(Host.REPOSITORY, "SELECT c_resalias FROM t_restree WHERE c_resid = 'VALUELIST.demo.regions'").toString());
	}

	@Test
	public void refusesMissingDataSourcesAndValueLists() throws Exception {
		// Host.error returns the error text of a failing call.
		assertEquals("META_DATASOURCE_NOT_EXIST", Host.error("createValueList", "DS.none", "DAQ_VALUE_LIST_SETTINGS", "x", "x", "", "STATIC", "[]", null));
		assertEquals("The value list does not exist", Host.error("updateValueList", "VALUELIST.demo.none", "a", "d", "STATIC", "[]", null));
	}

	static String loadValueList(String type, String text) throws Exception {
		return new String(Host.upload("LoadValueListServlet", "type", type, "file", new Object[]{"values.txt", text.getBytes(StandardCharsets.UTF_8)}), StandardCharsets.UTF_8);
	}

	@Test
	public void loadsAValueListFile() throws Exception {
		// The text splits on commas and line breaks and drops the empty piece, so a,b then ,c
		// gives three values, returned inside a script with the quotes escaped.
		assertEquals("<script>window.frameElement.getLoadResult('[[\\\"a\\\"],[\\\"b\\\"],[\\\"c\\\"]]');</script>", loadValueList("loadValueList", "a,b\n,c"));
		// Any other type answers with an error callback.
		assertTrue(loadValueList("other", "a").contains("callbackHandler('BatchimportrangelistFailedColonErrortype')"));
	}

	@Test
	public void answersTheSmallCalls() throws Exception {
		int builtIn = ((JSONArray) Host.call("getExcelCellDataGenerators")).length();
		Host.call("registerExcelCellDataGenerator", "Row", "row number", "quararix.daq.excelimport.CurrentRowNumCellDataGenerator");
		JSONArray generators = (JSONArray) Host.call("getExcelCellDataGenerators");
		assertEquals(builtIn + 1, generators.length());
		// The registered generator is appended after the built-in ones, at index builtIn.
		assertEquals("Row", generators.getJSONObject(builtIn).getString("name"));
		assertEquals(true, Host.call("testRegex", "\\d+", "123"));
		// testRegex matches the whole text, so 12a fails although it starts with digits.
		assertEquals(false, Host.call("testRegex", "\\d+", "12a"));
		JSONArray view = (JSONArray) Host.call("createBusinessView", "DS.demo");
		assertEquals("NULL", view.getString(2));
		// The first entry of the returned array is a session attribute key.
		assertNotNull(FreeQueryModule.getInstance().getStateModule().getSessionAttribute(view.getString(0)));
	}
}
