/*
 * Adds a nullable string column c_ssreportid to t_daq_import_config unless it already exists, so a
 * rerun leaves the table as it is. On the three DB2 variants, the table is reorganized after the
 * column is added. An SQLException is logged and yields false; success reports 0.0.18.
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

public class UpgradeTask_0_0_17 extends UpgradeTask {
	private static final Logger LOG = Logger
			.getLogger(UpgradeTask_0_0_17.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {

		Statement stat = null;
		try {
			String tableName = "t_daq_import_config";
			String columnName = "c_ssreportid";
			// The existence check makes the task repeatable, and the statement is only created
			// when there is work to do.
			if (!UpgradeHelper.isFieldExists(conn, tableName, columnName)) {
				stat = conn.createStatement();

				String sql = UpgradeHelper.getAddColumnSQL(type, tableName,
						columnName, ValueType.STRING, true);
				stat.executeUpdate(sql);

				// For DB2, DB2_V9 and DB2_400 a reorg of the table is run through
				// SYSPROC.ADMIN_CMD; other database types skip this call.
				if (type == DBType.DB2_V9 || type == DBType.DB2 || type == DBType.DB2_400) {
					String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table "
							+ tableName + "')";
					stat.executeUpdate(updateSql);
				}
			}

		} catch (SQLException ex) {
			LOG.error(
					"Upgrade module '" + this.getClass().getPackage().getName()
							+ "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		} finally {
			// Any exception raised while closing is swallowed, so cleanup never changes the
			// returned result.
			try {
				stat.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.18";
	}
}
