/*
 * Renames and re-parents one entry in t_funclist: the row with c_funcid CUSTOM_DAQ_RECORD gets a
 * new alias and name and moves under MANAGE_TOOLKIT. On success the module reaches version 0.0.16.
 * A database error is logged and reported as false.
 */
package quararix.daq.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_15 extends UpgradeTask {
	private static final Logger LOG = Logger
			.getLogger(UpgradeTask_0_0_15.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			String sql = null;
			try {
				sql = "update t_funclist set c_funcalias=?,c_funcname=?,c_pfuncid=? where c_funcid=?";
				prep = conn.prepareStatement(sql);
				// The alias is two localized property values joined with no separator. The same
				// text goes into both c_funcalias and c_funcname.
				String alias = this.getProperty("DataImporter")+ this.getProperty("ImportErrorLogManager");
				prep.setString(1, alias);
				prep.setString(2, alias);
				prep.setString(3, "MANAGE_TOOLKIT");
				prep.setString(4, "CUSTOM_DAQ_RECORD");

				// If no row has c_funcid CUSTOM_DAQ_RECORD, the update changes zero rows and the
				// method still returns true.
				prep.executeUpdate();

			} finally {
				// The statement is handed over for release even when the update throws; the
				// connection is left open for the caller.
				this.closeDBObject(null, prep);
			}

		} catch (SQLException e) {
			LOG.error(
					"Upgrade module '" + this.getClass().getPackage().getName()
							+ "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}

		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.16";
	}

}
