/*
 * Adds the c_extendinfos column, which ImportConfig.getExtendInfos maps and PostTask_New reads, to
 * t_daq_import_config, moving the module to 0.0.14. Unlike UpgradeTask_0_0_1 it runs no probe
 * first, so any SQLException from the add is logged and the task returns false.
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

public class UpgradeTask_0_0_13 extends UpgradeTask {

    private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_13.class);

    public boolean doUpgrade(Connection conn, DBType type) {
        Statement stat = null;
        try {
            stat = conn.createStatement();
            
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_daq_import_config", "c_extendinfos", ValueType.ASCII, true);
            stat.executeUpdate(sql);
        }catch (SQLException e) {
            LOG.error("Upgrade fail", e);
            return false;
        } finally {
            if(stat != null){
                try{
                    // A close failure is only printed and does not change the true result.
                    stat.close();
                }catch (SQLException e) {
                   e.printStackTrace();
                }
            }
            
        }
        return true;
    }

    public String getNewVersion() {
        return "0.0.14";
    }
}
