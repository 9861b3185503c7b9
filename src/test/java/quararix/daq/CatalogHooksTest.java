package quararix.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hooks that activate() registers, run by the host's catalog operations. */
public class CatalogHooksTest {
	static final String SQL = "SELECT NAME FROM ^T_DS.demo.PUBLIC.SALES^ WHERE ^F_len(NAME)^ > 1";

	@BeforeClass
	public static void boot() throws Exception {
		ImportTest.boot();
	}

	static Object tree(String methodName, Object... params) throws Exception {
		JSONObject answer = Host.rmi("CatalogTreeModule", methodName, params);
		if (answer.has("error")) {
			throw new AssertionError(methodName + ": " + answer.get("error"));
		}
		return answer.get("result");
	}

	/** A config naming a data source, its table, a parameter, a value list and a report, with a stored template. */
	static String config(String name) throws Exception {
		JSONObject rule = ImportTest.salesRule();
		rule.getJSONArray("columnConfigs").put(new JSONObject("{fieldName:'REGION',bindingType:'BindingParam',paramId:'PARAM.batch'}"));
		String id = ImportTest.createConfig(name, Host.workbook(true, "Sheet1", ImportTest.HEADER), rule);
		Host.call("updateImportConfig", id, "import", name, "d", "EXCEL", ((JSONObject) Host.call("getImportConfig", id)).getString("config"), null,
				"{\"templateType\":\"SSREPORTTEMPLATE\",\"ssreportId\":\"R9\"}");
		return id;
	}

	static String valueList(String name, String type, String value, String define) throws Exception {
		return ((JSONObject) Host.call("createValueList", "DS.demo", "DAQ_VALUE_LIST_SETTINGS", name, name, "d", type, value, define)).getString("id");
	}

	static String node(String id) throws Exception {
		return Host.query(Host.REPOSITORY, "SELECT c_pid, c_restype, c_resname, c_resalias, c_resdesc FROM t_restree WHERE c_resid = '" + id + "'").toString();
	}

	@Test
	public void exportsAndImportsResources() throws Exception {
		String config = config("exported");
		String fixed = valueList("hookFixed", "STATIC", "[[\"north\"]]", null);
		String sql = valueList("hookSql", "SQL", SQL, "{\"sql_value\":\"NAME\"}");
		String xml = (String) tree("exportResources", new JSONArray(Arrays.asList(config, fixed, sql)));
		assertTrue(xml, xml.contains("<DAQ_IMPORTCONFIG id=\"" + config + "\" name=\"import\" alias=\"exported\" desc=\"d\" order=\"0\" fileType=\"EXCEL\">"));
		assertTrue(xml, xml.contains("<config><![CDATA[{\"rules\":[") && xml.contains("<template><![CDATA[{") && xml.contains("<extendinfos><![CDATA[{"));
		assertTrue(xml, xml.contains("<DAQ_VALUE_LIST_SETTING id=\"VALUELIST.demo.hookSql\" name=\"hookSql\" alias=\"hookSql\" desc=\"d\" order=\"0\" valueType=\"SQL\" dsId=\"DS.demo\" valueDefine=\"{&quot;sql_value&quot;:&quot;NAME&quot;}\">"));
		assertTrue(xml, xml.contains("<value><![CDATA[" + SQL + "]]></value>"));

		// into a repository without them: created with the same ids and contents
		for (String id : new String[]{config, fixed, sql}) {
			Host.sql(Host.REPOSITORY, "DELETE FROM t_restree WHERE c_resid = '" + id + "'", "DELETE FROM t_daq_import_config WHERE c_id = '" + id + "'",
					"DELETE FROM t_daq_valuelist WHERE c_id = '" + id + "'");
		}
		assertEquals(3, tree("importResources", xml, "DAQ"));
		assertEquals("[[DAQ, DAQ_IMPORTCONFIG, import, exported, d]]", node(config));
		assertEquals(SQL, ((JSONObject) Host.call("getValueListById", sql)).getString("value"));
		assertTrue(((JSONObject) Host.call("getImportConfig", config)).getString("extendInfos").contains("R9"));
		byte[] template = Host.post("ExcelTemplateDownloadServlet", "resId=" + config + "&paramsInfo=[]");
		assertEquals('P', (char) template[0]);

		// again, with an alias changed: updated in place
		assertEquals(3, tree("importResources", xml.replace("alias=\"exported\"", "alias=\"reimported\""), "DAQ_IMPORTCONFIGS"));
		assertEquals("[[DAQ, DAQ_IMPORTCONFIG, import, reimported, d]]", node(config));
	}

	@Test
	public void refusesElementsItCannotPlace() throws Exception {
		String xml = (String) tree("exportResources", new JSONArray().put(valueList("lost", "STATIC", "[]", null)));
		JSONObject answer = Host.rmi("CatalogTreeModule", "importResources", xml.replace("VALUELIST.demo.lost", "VALUELIST.gone.lost")
				.replace("dsId=\"DS.demo\"", "dsId=\"DS.gone\""), "DAQ");
		assertEquals("CATALOG_ELEMENT_NOT_FOUND DS.gone", answer.getString("error"));
		assertEquals("[]", node("VALUELIST.gone.lost"));

		// a new element without its order
		answer = Host.rmi("CatalogTreeModule", "importResources", xml.replace("VALUELIST.demo.lost", "VALUELIST.demo.unordered").replace(" order=\"0\"", ""), "DAQ");
		assertTrue(answer.toString(), answer.has("error"));
		assertEquals("[]", Host.query(Host.REPOSITORY, "SELECT c_id FROM t_daq_valuelist WHERE c_id = 'VALUELIST.demo.unordered'").toString());
	}

	@Test
	public void duplicatesAndMovesResources() throws Exception {
		String config = config("original");
		String copy = (String) tree("duplicate", config, "DEFAULT_TREENODE", "copyName", "copy alias", "copy desc");
		assertEquals("[[DEFAULT_TREENODE, DAQ_IMPORTCONFIG, copyName, copy alias, copy desc]]", node(copy));
		assertEquals(((JSONObject) Host.call("getImportConfig", config)).getString("config"), ((JSONObject) Host.call("getImportConfig", copy)).getString("config"));

		String list = valueList("toCopy", "STATIC", "[[\"a\"]]", null);
		String listCopy = (String) tree("duplicate", list, "DAQ", "copied", "copied", "");
		assertEquals("[[\"a\"]]", ((JSONObject) Host.call("getValueListById", listCopy)).getString("value"));

		Host.sql(Host.REPOSITORY, "MERGE INTO t_restree (c_resid, c_resname, c_restype) KEY (c_resid) VALUES ('MINE', 'MINE', 'SELF_TREENODE')");
		assertEquals(true, tree("moveCatalogElement", config, "MINE"));
		assertEquals(true, tree("moveCatalogElement", config, "DEFAULT_TREENODE"));
		assertEquals(false, tree("moveCatalogElement", config, "ADVANCED_SECURITY"));
		assertEquals(true, tree("moveCatalogElement", listCopy, "DAQ_VALUE_LIST_SETTINGS"));
		assertEquals("DEFAULT_TREENODE", Host.query(Host.REPOSITORY, "SELECT c_pid FROM t_restree WHERE c_resid = '" + config + "'").get(0).get(0));
		assertEquals("DAQ_VALUE_LIST_SETTINGS", Host.query(Host.REPOSITORY, "SELECT c_pid FROM t_restree WHERE c_resid = '" + listCopy + "'").get(0).get(0));
	}

	static JSONObject references(String id) throws Exception {
		JSONObject answer = Host.rmi("MetadataModule", "getReferences", id);
		return answer.getJSONArray("result").getJSONObject(0);
	}

	@Test
	public void tellsWhatResourcesRefer() throws Exception {
		JSONObject config = references(config("referring"));
		assertEquals("[\"R9\",\"DS.demo\",\"DS.demo.PUBLIC.SALES\",\"VALUELIST.demo.areas\",\"PARAM.batch\"]", config.getJSONArray("refIds").toString());
		assertEquals("/Resources/Importtemplate/referring", config.getString("path"));

		JSONObject sql = references(valueList("refSql", "SQL", SQL, "{\"sql_value\":\"NAME\"}"));
		assertEquals("[\"DS.demo\",\"DS.demo.PUBLIC.SALES\",\"func_len\"]", sql.getJSONArray("refIds").toString());
		JSONObject broken = references(valueList("refBroken", "SQL", SQL + " AND ^T_unclosed", "{\"sql_value\":\"NAME\"}"));
		assertEquals("[\"DS.demo\",\"DS.demo.PUBLIC.SALES\",\"func_len\"]", broken.getJSONArray("refIds").toString());

		JSONObject folder = references("DAQ");
		assertEquals(0, folder.getJSONArray("refIds").length());
		assertEquals("/DataImporter", folder.getString("path"));
	}
}
