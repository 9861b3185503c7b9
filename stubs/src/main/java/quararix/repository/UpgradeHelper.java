// Stand-in for the host platform: writes the DDL that upgrade tasks run, for the H2 repository.
package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;
import quararix.util.ValueType;

public final class UpgradeHelper {
	private UpgradeHelper() {
	}

	private static String columnType(ValueType type) {
		switch (type) {
		case INTEGER:
			return "INTEGER";
		case LONG:
			return "BIGINT";
		case DOUBLE:
			return "DOUBLE PRECISION";
		case DATE:
			return "DATE";
		case DATETIME:
			return "TIMESTAMP";
		case TIME:
			return "TIME";
		case ASCII:
			return "CLOB";
		case BINARY:
			return "BLOB";
		default:
			return "VARCHAR(255)";
		}
	}

	private static String column(String name, ValueType type, boolean nullable) {
		return name + " " + columnType(type) + (nullable ? "" : " NOT NULL");
	}

	public static String getCreateSQL(DBType dbType, String table, String[] names, ValueType[] types, boolean[] nullable, String[] primaryKeys) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < names.length; i++) {
			sql.append(column(names[i], types[i], nullable[i])).append(", ");
		}
		return sql.append("PRIMARY KEY (").append(String.join(", ", primaryKeys)).append("))").toString();
	}

	public static String getAddColumnSQL(DBType dbType, String table, String name, ValueType type, boolean nullable) {
		return "ALTER TABLE " + table + " ADD COLUMN " + column(name, type, nullable);
	}

	public static String getDropColumnSQL(DBType dbType, String table, String name) {
		return "ALTER TABLE " + table + " DROP COLUMN " + name;
	}

	public static boolean isFieldExists(Connection conn, String table, String column) throws SQLException {
		ResultSet rs = conn.getMetaData().getColumns(null, null, table.toUpperCase(), column.toUpperCase());
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}
}
