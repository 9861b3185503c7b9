/*
 * Creates t_daq_valuelist when it is not already there. It probes by selecting c_id from the
 * table; if that query throws, it treats the table as missing and creates it with SQL from
 * UpgradeHelper. An SQLException from the create or from opening the statement is logged and
 * yields false. Success reports 0.0.7.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_6 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_6.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();		
			// Any exception from the probe counts as a missing table, not only a missing-table
			// error, so the create can also run after other kinds of failure.
			try {
				ResultSet rs = stat.executeQuery("select c_id from t_daq_valuelist");
				rs.close();
			}
			catch (Exception ex) {
				// The arrays line up by index. Only c_id is non-nullable, and c_value is ASCII
				// while the other columns are STRING.
				String []fieldNames = {"c_id", "c_name", "c_alias", "c_desc", "c_valuetype", "c_value"};
				ValueType []fieldTypes = {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII};
				boolean []nullable = {false, true, true, true, true, true};
				String sql = UpgradeHelper.getCreateSQL(type, "t_daq_valuelist", fieldNames, fieldTypes, nullable, new String[]{"c_id"});
				stat.executeUpdate(sql);
			}
			finally {
				// The statement is closed whether the probe succeeded or the create branch ran.
				stat.close();
			}
		} 
		catch (SQLException ex) {
			LOG.error("Upgrade fail", ex);
			return false;
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.7";
	}

}
