/*
 * Runs the inherited callReorg on t_daq_import_config and then on t_daq_import_log, moving the
 * module to 0.0.11. The first SQLException stops the loop, so the log table is skipped if the
 * config table fails. The exception is logged with the package name and target version, and the
 * task returns false.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_10 extends UpgradeTask {

    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_10.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        try {
            String[] tableNames = new String[]{"t_daq_import_config", "t_daq_import_log"};
            for (String tableName:tableNames) {
                callReorg(conn, type, tableName);
            }

        } catch(SQLException ex){
            LOG.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
            return false;
        }
        return true;
    }

    public String getNewVersion() {
        return "0.0.11";
    }
}
