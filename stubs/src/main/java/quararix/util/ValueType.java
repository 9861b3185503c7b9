// Stand-in for the host platform: the value types of query results and columns.
package quararix.util;

public enum ValueType {
	STRING, INTEGER, LONG, DOUBLE, DATE, DATETIME, TIME, ASCII, BINARY
}
