/*
 * Registers the data-import functions and their rights, but only when the license key map holds a
 * DataImport key. Without that key it returns true at once and never touches the database. Three
 * stages run in order, each on one reused prepared statement. First, permissions are set on two
 * t_restree nodes. Next, five function entries are inserted into t_funclist. Last, each entry is
 * granted to ADMINS in t_role_func. The first SQLException stops the sequence, leaves earlier
 * writes in place, is logged, and yields false.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.framework.FrameworkConfiguration;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_9 extends UpgradeTask {
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_9.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		
		// The key set is copied into a list only for the contains check. A missing DataImport key
		// counts as success, so the version still moves on to 0.0.10.
		List<String> licenses = new ArrayList<String>();
		licenses.addAll(FrameworkConfiguration.getInstance().getLicenseKeyMap().keySet());
		if (!licenses.contains("DataImport")) {
			return true;
		}
			
		try {
			// If either node is absent, its update matches zero rows and the method carries on.
			String sql = "update t_restree set c_perm = ? where c_resid = ?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
			prep.setString(2, "DAQ_IMPORTCONFIGS");
			prep.executeUpdate();
			
			prep.setString(1, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
			prep.setString(2, "DAQ_VALUE_LIST_SETTINGS");
			prep.executeUpdate();
			
			// Each statement is closed before prep is reassigned, because the finally block only
			// closes whatever prep holds last.
			prep.close();
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid, c_isbuiltin) values(?,?,?,?,?,?,?)");
			
			// CUSTOM_DAQ sits under CUSTOM and is the c_pfuncid parent for the four entries
			// inserted after it.
			prep.setString(1, "CUSTOM_DAQ");
			// Name, alias and description each get the same localized property text.
			prep.setString(2, this.getProperty("Datacollection"));
			prep.setString(3, this.getProperty("Datacollection"));
			prep.setString(4, this.getProperty("Datacollection"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM");
			// c_isbuiltin is stored as the string "0" for all five entries.
			prep.setString(7, "0");
			prep.executeUpdate();
			
			prep.setString(1, "CUSTOM_DAQ_CREATE");
			prep.setString(2, this.getProperty("Importtemplatemaintenance"));
			prep.setString(3, this.getProperty("Importtemplatemaintenance"));
			prep.setString(4, this.getProperty("Importtemplatemaintenance"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM_DAQ");
			prep.setString(7, "0");
			prep.executeUpdate();
			
			prep.setString(1, "CUSTOM_DAQ_EXCUTE");
			prep.setString(2, this.getProperty("Implementimport"));
			prep.setString(3, this.getProperty("Implementimport"));
			prep.setString(4, this.getProperty("Implementimport"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM_DAQ");
			prep.setString(7, "0");
			prep.executeUpdate();
			
			prep.setString(1, "CUSTOM_DAQ_VALUE_LIST");
			prep.setString(2, this.getProperty("Maintenanceofrange"));
			prep.setString(3, this.getProperty("Maintenanceofrange"));
			prep.setString(4, this.getProperty("Maintenanceofrange"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM_DAQ");
			prep.setString(7, "0");
			prep.executeUpdate();
			
			prep.setString(1, "CUSTOM_DAQ_RECORD");
			prep.setString(2, this.getProperty("Viewlog"));
			prep.setString(3, this.getProperty("Viewlog"));
			prep.setString(4, this.getProperty("Viewlog"));
			prep.setString(5, "DEFAULT_SYS");
			prep.setString(6, "CUSTOM_DAQ");
			prep.setString(7, "0");
			prep.executeUpdate();
			
			prep.close();
			// There is one grant row per function id inserted above, so ADMINS receives all five,
			// matching the c_funcid values exactly.
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_DAQ");
			prep.executeUpdate();
			
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_DAQ_CREATE");
			prep.executeUpdate();
			
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_DAQ_EXCUTE");
			prep.executeUpdate();
			
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_DAQ_VALUE_LIST");
			prep.executeUpdate();
			
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_DAQ_RECORD");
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
		return "0.0.10";
	}

}
