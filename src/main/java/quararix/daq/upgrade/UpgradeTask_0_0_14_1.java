/*
 * Does no work and always succeeds, reporting 0.0.14 as the version it leads to.
 */
package quararix.daq.upgrade;

import java.sql.Connection;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_14_1 extends UpgradeTask {
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.14";
    }
}
