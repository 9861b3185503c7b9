/*
 * Renames two t_funclist entries to localised text and re-parents three under the BROWSE or
 * CREATENEW nodes, moving the module to 0.0.15. Renaming runs first, and an SQLException there
 * skips the moves, is logged with the package and target version, and makes the task return false.
 * Each helper sends its updates as one JDBC batch and closes the statement through the inherited
 * closeDBObject, even on failure.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_14 extends UpgradeTask {
    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_14.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            renameFunctions(conn);
            moveFunctions(conn);
        } catch(SQLException ex){
            LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }

        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.15";
    }

    private void renameFunctions(Connection conn) throws SQLException {
        // Each pair is a function id and then localised text; the text is written to both alias
        // and name, and CUSTOM_DAQ is not renamed here.
        String[][] funcs = new String[][] {
                // 自定义导入模板
                new String[]{"CUSTOM_DAQ_CREATE", getProperty("ExcelImportTemplate")},
                // 常量管理
                new String[]{"CUSTOM_DAQ_VALUE_LIST", getProperty("ValueList")}
        };
        PreparedStatement prep = null;
        String sql = null;
        try {
            sql = "update t_funclist set c_funcalias=?,c_funcname=? where c_funcid=?";
            prep = conn.prepareStatement(sql);
            for (String[] func:funcs) {
                String id = func[0];
                String alias = func[1];
                prep.setString(1, alias);
                prep.setString(2, alias);
                prep.setString(3, id);
                prep.addBatch();
            }
            // Batched rows whose id matches nothing update zero rows without raising an error.
            prep.executeBatch();
        } finally {
            closeDBObject(null, prep);
        }
    }

    /**
     * 调整一些功能点的父节点（“浏览”或“创建新的”）
     */
    private void moveFunctions(Connection conn) throws SQLException {
        // Each pair is a function id and then a new parent id: CUSTOM_DAQ goes under BROWSE, and
        // the two other ids go under CREATENEW.
        String[][] funcs = new String[][] {
                // 数据导入
                new String[]{"CUSTOM_DAQ", "BROWSE"},
                // 自定义导入模板
                new String[]{"CUSTOM_DAQ_CREATE", "CREATENEW"},
                // 常量管理
                new String[]{"CUSTOM_DAQ_VALUE_LIST", "CREATENEW"}
        };
        PreparedStatement prep = null;
        String sql = null;
        try {
            sql = "update t_funclist set c_pfuncid=? where c_funcid=?";
            prep = conn.prepareStatement(sql);
            for (String[] func:funcs) {
                String id = func[0];
                String pid = func[1];
                prep.setString(1, pid);
                prep.setString(2, id);
                prep.addBatch();
            }
            prep.executeBatch();
        } finally {
            closeDBObject(null, prep);
        }
    }
}
