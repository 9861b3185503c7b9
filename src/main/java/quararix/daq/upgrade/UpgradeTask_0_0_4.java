/*
 * Inserts two root nodes into the resource tree t_restree: DAQ_IMPORTCONFIGS and then
 * DAQ_VALUE_LIST_SETTINGS. Both rows reuse one prepared statement, with all ten parameters set
 * again before each executeUpdate. Alias and description come from localized properties, and c_pid
 * is null. An SQLException is logged and yields false; if the second insert fails, this method
 * does not remove the first row. Success reports 0.0.5.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_4 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_4.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		
		try {
			// The column order here fixes the parameter indexes used below: 1 id, 2 name, 3 alias,
			// 4 parent, 5 type, 6 order, 7 permission XML, 8 description, 9 created, 10 last
			// modified.
			String sql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			LOG.debug(sql);
			prep = conn.prepareStatement(sql);
			
			
			prep.setString(1, "DAQ_IMPORTCONFIGS");							//c_resid
			prep.setString(2, "DAQ_IMPORTCONFIGS");							//c_resname
			prep.setString(3, this.getProperty("Importtemplate"));			//c_resalias
			prep.setString(4, null);										//c_pid
			prep.setString(5, "DAQ_IMPORTCONFIGS");							//c_restype
			// This node gets c_order 300, and the value-list node below gets 299.
			prep.setInt(6, 300);											//c_order
			prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");//c_perm
			prep.setString(8, this.getProperty("Importtemplate"));			//c_resdesc
			// Created and last-modified times come from two separate clock reads, so they can
			// differ by a millisecond or more.
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();
			
			// Parameters from the previous insert stay bound on a PreparedStatement, so each one
			// is set again here to keep old values from carrying over.
			prep.setString(1, "DAQ_VALUE_LIST_SETTINGS");					//c_resid
			prep.setString(2, "DAQ_VALUE_LIST_SETTINGS");					//c_resname
			prep.setString(3, this.getProperty("Range"));					//c_resalias
			prep.setString(4, null);										//c_pid
			prep.setString(5, "DAQ_VALUE_LIST_SETTINGS");					//c_restype
			prep.setInt(6, 299);											//c_order
			prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");//c_perm
			prep.setString(8, this.getProperty("Range"));					//c_resdesc
			prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			prep.executeUpdate();

		}
		catch (SQLException ex) {
			LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		}
		
		finally {
			if (prep != null) {
				try {prep.close();} catch (SQLException ex) {}
			}
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.5";
	}

}
