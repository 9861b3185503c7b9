/*
 * Imports one spreadsheet file into the tables named by a list of import configs. process binds
 * each config to a connection shared per data source with auto-commit off, empties the tables of
 * configs in Full mode, and lets an event-model reader stream the file back into this importer. It
 * then runs afterProcess and close. A failure anywhere on that path rolls back and closes every
 * open connection before rethrowing.
 */
package quararix.daq.excelimport;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * DefaultExcelImport 默认EXCEL导入器<BR>
 */
public class DefaultExcelImport extends AbstractImporter {
	protected List<ImportFileConfig> configs;

	/**
	 * Keyed by dataSourceId; configs naming the same source share one connection and so one
	 * transaction.
	 */
	protected Map<String, Connection> connMaps = new HashMap<String, Connection>();

	public DefaultExcelImport(List<ImportFileConfig> configs) {
		super();
		this.configs = configs;
	}

	@Override
	public ImporterResult process(String fileName) throws Exception {
		try {
			initConnections();
			for (ImportFileConfig config : configs) {
				JSONObject jObj = config.getConfig();
				String dataprocessMode = jObj.optString("dataprocessMode");
				if (StringUtil.equals("Full", dataprocessMode)) {
					String tableName = jObj.optString("tableName");
					String deleteSql = "delete from " + tableName;
					Connection conn = config.getConn();
					// A failed delete fails the import, so that nothing is added to the old rows
					try (Statement stat = conn.createStatement()) {
						stat.execute(deleteSql);
					}
				}
			}
			IExcelReader reader = ExcelReaderFactory.getEventModelExcelReader(
					fileName, this);
			reader.read();
			this.afterProcess();
			this.close();
		} catch (Exception e) {
			// Nothing of a failed import is kept, and its connections go back closed
			for (Connection conn : connMaps.values()) {
				if (conn.isClosed() == false) {
					// The rollback must come first: under JDBC, turning auto-commit on commits the
					// open transaction.
					conn.rollback();
					conn.setAutoCommit(true);
					conn.close();
				}
			}
			throw e;
		}
		return this.getImporterResult();
	}

	/**
	 * Runs before the deletes in process, which use the connection set here; a config without
	 * dataSourceId stops the whole import.
	 */
	public void initConnections() throws Exception {
		for (ImportFileConfig config : configs) {
			String dsId = config.getConfig().optString("dataSourceId");
			if (StringUtil.isNullOrEmpty(dsId)) {
				throw new QuararixException(
						ImporterErroCode.IMPORTCONFIG_DATASOURCEID_CANNOT_BE_NULL);
			}
			Connection conn = connMaps.get(dsId);
			if (conn == null) {
				conn = ConnectionPool.getInstance().getConnection(dsId);
				conn.setAutoCommit(false);
				connMaps.put(dsId, conn);
			}
			config.setConn(conn);
		}
	}

	@Override
	public void close() throws Exception {
		if (this.curSheetImporterResults.size() > 0)
			this.commitSheetAllRules(this.curImportFileConfigs);
		for (Connection conn : connMaps.values()) {
			if (conn.isClosed() == false) {
				// Turning auto-commit back on commits the pending transaction under JDBC rules.
				conn.setAutoCommit(true);
				conn.close();
			}
		}
	}

	@Override
	public List<ImportFileConfig> getConfigs() {
		return configs;
	}
	
}
