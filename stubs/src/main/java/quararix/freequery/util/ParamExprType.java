// Stand-in for the host platform: how a parameter's or value list's values are given: an SQL query or a fixed list.
package quararix.freequery.util;

public enum ParamExprType {
	SQL, STATIC
}
