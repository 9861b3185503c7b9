/*
 * Adds two nullable string columns to t_daq_valuelist on one statement: c_datasrcid first, then
 * c_valuedefine. No existence check is made first. If the first add throws, the second is never
 * tried; the error is logged and false is returned. Success reports 0.0.8.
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

public class UpgradeTask_0_0_7 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_7.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		try {
			stat = conn.createStatement();
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_daq_valuelist", "c_datasrcid", ValueType.STRING, true);
			stat.executeUpdate(sql);
			sql = UpgradeHelper.getAddColumnSQL(type, "t_daq_valuelist", "c_valuedefine", ValueType.STRING, true);
			stat.executeUpdate(sql);	
		} 
		catch (SQLException ex) {
			LOG.error("Upgrade fail", ex);
			return false;
		}
		finally{
			// A failure while closing is printed rather than logged, and it does not change the
			// result.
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
		return "0.0.8";
	}
}
