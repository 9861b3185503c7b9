/*
 * Adds the c_desc column to t_daq_import_config when it is missing, moving the module to 0.0.2. A
 * select on the column serves as the probe, and an SQLException from it is taken to mean the
 * column is absent.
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

public class UpgradeTask_0_0_1 extends UpgradeTask {

    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_1.class);

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        ResultSet rs = null;
        try {
            stat = conn.createStatement();

            String sql = "select c_desc from t_daq_import_config";
            try {
                rs = stat.executeQuery(sql);
            }
            catch (SQLException e) {
                // Any probe failure, not only a missing column, leads to the add, and a failing
                // add is logged and yields false.
                sql = UpgradeHelper.getAddColumnSQL(type, "t_daq_import_config", "c_desc", ValueType.STRING, true);
                stat.executeUpdate(sql);
            }
            return true;
        }
        catch (SQLException e) {
            LOG.error("Upgrade fail", e);
        }
        finally {
            // Each close has its own try, so a failure closing the result set, which is never
            // assigned when the probe fails, still lets the statement be closed.
            try {
                rs.close();
            }
            catch (Exception e) {
            }
            try {
                stat.close();
            }
            catch (Exception e) {
            }
        }

        return false;
    }

    @Override
    public String getNewVersion() {
        return "0.0.2";
    }
}
