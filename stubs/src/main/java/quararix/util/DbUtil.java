// Stand-in for the host platform: maps a JDBC type to the host's value type.
package quararix.util;

import java.sql.ResultSet;
import java.sql.Types;

public final class DbUtil {
	private DbUtil() {
	}

	public static ValueType getValueType(int sqlType, ResultSet rs) {
		switch (sqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return ValueType.INTEGER;
		case Types.BIGINT:
			return ValueType.LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return ValueType.DOUBLE;
		case Types.DATE:
			return ValueType.DATE;
		case Types.TIME:
			return ValueType.TIME;
		case Types.TIMESTAMP:
			return ValueType.DATETIME;
		case Types.CLOB:
		case Types.NCLOB:
			return ValueType.ASCII;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return ValueType.BINARY;
		default:
			return ValueType.STRING;
		}
	}
}
