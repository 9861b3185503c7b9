/*
 * Checks what booting the host leaves in the repository for the plug-in: its module version, the
 * column count of each DAQ table, the large-object template column, the resource tree folders, and
 * no granted functions. It then asks DataAcquisitionModule for its built-in cell data generators
 * in their order, and checks that an unknown RMI method answers with an error field.
 */
package quararix.daq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void boot() throws Exception {
		Host.boot();
	}

	@Test
	public void upgradesAndActivatesThePlugIn() throws Exception {
		assertEquals("[[0.0.18]]", Host.query(Host.REPOSITORY, "SELECT c_version FROM t_module_version WHERE c_module = 'quararix.daq'").toString());
		// Column counts per DAQ table, ordered by table name.
		assertEquals("[[T_DAQ_IMPORT_CONFIG, 9], [T_DAQ_IMPORT_LOG, 10], [T_DAQ_VALUELIST, 8]]", Host.query(Host.REPOSITORY,
				"SELECT table_name, COUNT(*) FROM information_schema.columns WHERE table_name LIKE 'T_DAQ%' GROUP BY table_name ORDER BY table_name").toString());
		assertEquals("[[CHARACTER LARGE OBJECT]]", Host.query(Host.REPOSITORY,
				"SELECT data_type FROM information_schema.columns WHERE table_name = 'T_DAQ_IMPORT_CONFIG' AND column_name = 'C_TEMPLATEFILE'").toString());
		List<String> folders = Arrays.asList("[DAQ, null, DAQ]", "[DAQ_IMPORTCONFIGS, DEFAULT_TREENODE, DEFAULT_TREENODE]",
				"[DAQ_VALUE_LIST_SETTINGS, ADVANCED_SECURITY, DAQ_VALUE_LIST_SETTINGS]");
		assertEquals(folders.toString(), Host.query(Host.REPOSITORY,
				"SELECT c_resid, c_pid, c_restype FROM t_restree WHERE c_resid LIKE 'DAQ%' ORDER BY c_resid").toString());
		// no licence key: UpgradeTask_0_0_9 adds no functions
		assertEquals("[[0, 0]]", Host.query(Host.REPOSITORY,
				"SELECT (SELECT COUNT(*) FROM t_funclist), (SELECT COUNT(*) FROM t_role_func)").toString());

		JSONArray generators = (JSONArray) Host.call("getExcelCellDataGenerators");
		// The first five generators are the built-in ones in this fixed order; registered ones are
		// appended after them.
		String[] builtIn = {"IDCellDataGenerator", "CurrentTimeCellDataGenerator", "CurrentUserIDCellDataGenerator",
				"CurrentUserNameCellDataGenerator", "CurrentRowNumCellDataGenerator"};
		for (int i = 0; i < builtIn.length; i++) {
			assertEquals("quararix.daq.excelimport." + builtIn[i], generators.getJSONObject(i).getString("className"));
		}
		// An unknown method yields a JSON object with an error key instead of an exception.
		assertTrue(Host.rmi("DataAcquisitionModule", "noSuchMethod").has("error"));
	}
}
