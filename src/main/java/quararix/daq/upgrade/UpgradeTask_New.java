/*
 * Creates the import configuration table t_daq_import_config, using SQL that UpgradeHelper builds
 * for the database type. This task reports the first version, 0.0.1. A failed create is logged but
 * still returns true, so the version moves forward either way.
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

public class UpgradeTask_New extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_New.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stat = conn.createStatement()) {
			// The arrays line up by index. c_alias and c_templatefile are the only nullable
			// columns, c_templatefile holds BINARY data, c_config is ASCII, and c_id is passed as
			// the key column.
			String []fieldNames = {"c_id", "c_name", "c_alias", "c_filetype", "c_config", "c_templatefile"};
			ValueType []fieldTypes = {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII, ValueType.BINARY};
			boolean []nullable = {false, false, true, false, false, true};
			String sql = UpgradeHelper.getCreateSQL(type, "t_daq_import_config", fieldNames, fieldTypes, nullable, new String[]{"c_id"});
			stat.executeUpdate(sql);
		} catch (SQLException ex) {
			LOG.error("Upgrade fail", ex);
			return true;
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.1";
	}
}
