// Stand-in for the host platform: runs SQL on a data source into a GridData.
package quararix.freequery.querydata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quararix.connectionpool.ConnectionPool;
import quararix.util.DbUtil;
import quararix.util.ValueType;

public final class SQLExecutor {
	private SQLExecutor() {
	}

	public static GridData execute(String dsId, String sql) {
		return executePrepareStatement(dsId, sql, new Object[0]);
	}

	public static GridData executePrepareStatement(String dsId, String sql, Object[] params) {
		try (Connection conn = ConnectionPool.getInstance().getConnection(dsId);
				PreparedStatement stat = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				Object param = params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i];
				stat.setObject(i + 1, param);
			}
			GridData grid = new GridData();
			ResultSet rs = stat.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			for (int c = 1; c <= meta.getColumnCount(); c++) {
				grid.getColumnNames().add(meta.getColumnName(c));
				grid.getColumnLabels().add(meta.getColumnLabel(c));
			}
			while (rs.next()) {
				List<CellData> row = new ArrayList<CellData>();
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					ValueType type = DbUtil.getValueType(meta.getColumnType(c), rs);
					row.add(new CellData(type, type == ValueType.ASCII ? rs.getString(c) : rs.getObject(c)));
				}
				grid.getData().add(row);
			}
			return grid;
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
