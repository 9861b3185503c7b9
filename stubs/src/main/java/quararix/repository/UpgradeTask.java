// Stand-in for the host platform: a module's upgrade step, run by the host's upgrade runner on the repository connection.
package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.util.DBType;

public abstract class UpgradeTask {
	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();

	/** The stand-in has no language table: a key stands for itself. */
	protected String getProperty(String key) {
		return key;
	}

	/** Only DB2 needs its tables reorganised after a change. */
	protected void callReorg(Connection conn, DBType type, String table) throws SQLException {
		if (type == DBType.DB2 || type == DBType.DB2_V9 || type == DBType.DB2_400) {
			Statement stat = conn.createStatement();
			try {
				stat.executeUpdate("CALL SYSPROC.ADMIN_CMD('reorg table " + table + "')");
			} finally {
				stat.close();
			}
		}
	}

	protected void closeDBObject(ResultSet rs, Statement stat) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
			// closing is best effort
		}
	}
}
