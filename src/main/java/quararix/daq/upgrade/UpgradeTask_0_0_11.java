/*
 * Renames two entries of t_funclist, setting name, alias and description to the same localised
 * text read with getProperty, and moves the module to 0.0.12.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_11 extends UpgradeTask {

    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_11.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement prep = null;
        try {
            String sql = "update t_funclist set c_funcname = ? , c_funcalias = ? , c_funcdesc = ? where c_funcid = ?";
			// One prepared statement serves both updates, and all four parameters are set again
			// before each executeUpdate, so nothing carries over.
			prep = conn.prepareStatement(sql);
			/*
			Importtemplatemaintenance（导入模板维护）
			DataImporter（数据导入）
			 */
			//CREATE_AND_BROWSE
			String newName = getProperty("Importtemplatemaintenance");
			prep.setString(1, newName);
			prep.setString(2, newName);
			prep.setString(3, newName);
			// An id with no matching row updates nothing and is not treated as a failure.
			prep.setString(4, "CUSTOM_DAQ_CREATE");
			prep.executeUpdate();

			//import_data
			newName = getProperty("DataImporter");
			prep.setString(1, newName);
			prep.setString(2, newName);
			prep.setString(3, newName);
			prep.setString(4, "CUSTOM_DAQ");
			prep.executeUpdate();
        } catch(SQLException ex){
            LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            if (prep != null) {
                // Close errors are ignored, so they cannot turn a finished upgrade into a failure.
                try { prep.close(); } catch(SQLException ex) { }
            }
        }
        return true;
    }

    public String getNewVersion() {
        return "0.0.12";
    }
}
