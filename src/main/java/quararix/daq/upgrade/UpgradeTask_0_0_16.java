/*
 * Reorganizes the resource tree in t_restree in two steps run in order on the same connection.
 * First moveCatalog re-parents two nodes, then updateCatalog changes a node type. An SQLException
 * from either step stops the sequence, is logged and yields false. If moveCatalog fails,
 * updateCatalog never runs. Success reports version 0.0.17.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_16 extends UpgradeTask {
	private static final Logger LOG = Logger
			.getLogger(UpgradeTask_0_0_16.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			this.moveCatalog(conn);
			this.updateCatalog(conn);
		} catch (SQLException e) {
			LOG.error(
					"Upgrade module '" + this.getClass().getPackage().getName()
							+ "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
		return true;
	}

	private void moveCatalog(Connection conn) throws SQLException {
		// Each row is {resource id, new parent id}. For example, DAQ_IMPORTCONFIGS moves under
		// DEFAULT_TREENODE and DAQ_VALUE_LIST_SETTINGS moves under ADVANCED_SECURITY.
		String[][] idList = new String[][] {
				new String[] { "DAQ_IMPORTCONFIGS", "DEFAULT_TREENODE" },
				new String[] { "DAQ_VALUE_LIST_SETTINGS",
						"ADVANCED_SECURITY" } };
		PreparedStatement prep = null;
		String sql = null;
		try {
			sql = "update t_restree set c_pid=? where c_resid=?";
			prep = conn.prepareStatement(sql);
			for (String[] row : idList) {
				String id = row[0];
				String pid = row[1];
				prep.setString(1, pid);
				prep.setString(2, id);
				// Both updates are queued on one prepared statement and sent together by
				// executeBatch, so both parameters must be set before each addBatch.
				prep.addBatch();
			}

			prep.executeBatch();
		} finally {
			this.closeDBObject(null, prep);
		}
	}

	private void updateCatalog(Connection conn) throws SQLException {
		PreparedStatement prep = null;
		String sql = null;
		try {
			// Every node whose type is DAQ_IMPORTCONFIGS becomes DEFAULT_TREENODE, and rows of
			// other types are untouched. Matching zero rows is not an error.
			sql = "update t_restree set c_restype=? where c_restype=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "DEFAULT_TREENODE");
			prep.setString(2, "DAQ_IMPORTCONFIGS");
			prep.executeUpdate();

		} finally {
			this.closeDBObject(null, prep);
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.17";
	}

}
