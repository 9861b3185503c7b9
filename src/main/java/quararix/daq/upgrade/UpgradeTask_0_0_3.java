/*
 * Recreates column c_templatefile on t_daq_import_config as a nullable ASCII column, by dropping
 * it and then adding it again. Each statement is tried on its own, so a failed drop still lets the
 * add run. Every path returns true, so errors show up only in the log. Success reports 0.0.4.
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

public class UpgradeTask_0_0_3 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_3.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		// Both SQL strings are built from the database type before any statement runs.
		String dropSql = UpgradeHelper.getDropColumnSQL(type, "t_daq_import_config", "c_templatefile");
		String addSql = UpgradeHelper.getAddColumnSQL(type, "t_daq_import_config", "c_templatefile", ValueType.ASCII, true);
		
		try {
			stat = conn.createStatement();	
			try{
				stat.executeUpdate(dropSql);	
			}catch(SQLException ex){
				LOG.error("Upgrade fail", ex);
			}
			try{
				stat.executeUpdate(addSql);
			}catch(SQLException ex){
				LOG.error("Upgrade fail ", ex);
			}		
		} catch (SQLException ex) {
			LOG.error("Upgrade fail", ex);
			return true;
		} finally {
			try {
				stat.close();
			} catch (Exception e) {}
		}
		
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.4";
	}
	

}
