// Stand-in for the host platform: the database kinds the host knows; H2 is the stand-in's own.
package quararix.util;

public enum DBType {
	H2, ORACLE, MYSQL, TERADATA, TERADATA_V12, DB2, DB2_V9, DB2_400
}
