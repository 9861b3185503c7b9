/*
 * Moves resource nodes under the parent DAQ_IMPORTCONFIGS. It selects every t_restree row whose
 * c_restype is DAQ_IMPORTCONFIG and sets c_pid on each one. Two prepared statements are open at
 * once, and the query's result set is read while the update runs row by row. An SQLException is
 * logged and yields false, leaving earlier updates in place. Success reports 0.0.6.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_5 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_5.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		
		String pid = "DAQ_IMPORTCONFIGS";
		
		try {
			String sql = "select c_resid from t_restree where c_restype=?";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			prep.setString(1, "DAQ_IMPORTCONFIG");
			rs = prep.executeQuery();
			
			sql = "update t_restree set c_pid=? where c_resid=?";
			LOG.debug(sql);
			stat = conn.prepareStatement(sql);
			// There is one executeUpdate per selected row. With no matching rows the loop does
			// nothing and the method returns true.
			while (rs.next()) {
				String resid = rs.getString(1);
				stat.setString(1, pid);
				stat.setString(2, resid);
				stat.executeUpdate();
			}
		}
		catch (SQLException ex) {
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		}
		
		finally {
			// Resources close in reverse order of opening: result set, then update statement, then
			// query statement. Each close error is ignored.
			if (rs != null) {
				try {rs.close();} catch (SQLException ex) {}
			}
			
			if (stat != null) {
				try {stat.close();} catch (SQLException ex) {}
			}
			
			if (prep != null) {
				try {prep.close();} catch (SQLException ex) {}
			}
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.6";
	}

}
