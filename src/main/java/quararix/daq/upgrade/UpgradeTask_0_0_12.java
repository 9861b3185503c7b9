/*
 * Creates a DAQ root node in t_restree when none exists and moves the import config and value list
 * folders under it, moving the module to 0.0.13. The existence check makes a rerun do nothing,
 * because if DAQ is already present neither the insert nor the moves run. Any SQLException is
 * logged and the task returns false.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * quararix.daq.功能节点
 */
public class UpgradeTask_0_0_12 extends UpgradeTask {

    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_12.class);

    @SuppressWarnings("unused")
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement prep = null;
        try (Statement sta = conn.createStatement();
			ResultSet rs = sta.executeQuery("select c_resid from t_restree where c_resid = 'DAQ'")) {
			if (!rs.next())
			{
				// The node uses DAQ as id, name and type, and the localised DataImporter text as
				// alias and description. It has no parent and order 300, with a non-inherited
				// permission set giving ADMINS read access that descends to folders and files.
				String sql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				String permissions = "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>";
				prep = conn.prepareStatement(sql);
				String pid = "DAQ";
				prep.setString(1, pid);
				prep.setString(2, pid);
				prep.setString(3, getProperty("DataImporter"));
				prep.setNull(4, Types.VARCHAR);
				prep.setString(5, pid);
				prep.setInt(6, 300);
				prep.setString(7, permissions);
				prep.setString(8, getProperty("DataImporter"));
				prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				prep.executeUpdate();
				// Closed before prep is reassigned, because the finally block only sees the last
				// statement.
				prep.close();

				//将导入模板配置目录和值列表设置目录移到这个节点下
				sql = "update t_restree set c_pid = ? where c_resid = ?";
				prep = conn.prepareStatement(sql);
				prep.setString(1, pid);
				prep.setString(2, "DAQ_IMPORTCONFIGS");
				prep.executeUpdate();
				prep.setString(1, pid);
				prep.setString(2, "DAQ_VALUE_LIST_SETTINGS");
				prep.executeUpdate();
			}
        } catch(SQLException ex){
            LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        } finally {
            if (prep != null) {
                try { prep.close(); } catch(SQLException ex) { }
            }
        }
        return true;
    }

    public String getNewVersion() {
        return "0.0.13";
    }
}
