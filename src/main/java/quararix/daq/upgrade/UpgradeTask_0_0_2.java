/*
 * Creates the t_daq_import_log table for import error records, using SQL that UpgradeHelper builds
 * for the given database type. Any SQLException is logged and reported as false; success moves the
 * module to 0.0.3.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_2 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_2.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// try-with-resources closes the statement on both the success path and the failure path.
		try (Statement stat = conn.createStatement()) {
			// The three arrays line up by index. Only c_id and c_importtime are non-nullable,
			// c_rownum is the single INTEGER column, and c_id is also passed as the key column.
			String []fieldNames = {"c_id", "c_userid", "c_configid", "c_sheetname", "c_rownum", "c_rowcontent", "c_erroinfo", "c_filename", "c_importtime"};
			ValueType []fieldTypes = {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.ASCII, ValueType.ASCII, ValueType.STRING, ValueType.DATETIME};
			boolean []nullable = {false, true, true, true, true, true, true, true, false};
			String sql = UpgradeHelper.getCreateSQL(type, "t_daq_import_log", fieldNames, fieldTypes, nullable, new String[]{"c_id"});
			stat.executeUpdate(sql);
		} catch (SQLException ex) {
			LOG.error("Upgrade fail", ex);
			return false;
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.3";
	}

}
