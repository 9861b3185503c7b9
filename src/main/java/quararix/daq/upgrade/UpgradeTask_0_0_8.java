/*
 * Adds a nullable ASCII column c_importconfig to t_daq_import_log, using ALTER SQL that
 * UpgradeHelper builds for the database type. No existence check is made first. An SQLException is
 * logged and yields false; success reports 0.0.9.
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

public class UpgradeTask_0_0_8 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_8.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_daq_import_log", "c_importconfig", ValueType.ASCII, true);
			stat.executeUpdate(sql);	
		} 
		catch (SQLException ex) {
			LOG.error("Upgrade fail", ex);
			return false;
		}
		finally{
			// stat is null when createStatement failed, so close is only tried on a statement that
			// was created. A close failure is printed, not returned.
			if(stat != null){
				try {
					stat.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.9";
	}
}
