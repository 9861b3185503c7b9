// Stand-in for the host platform: the query module's error codes.
package quararix.freequery;

public enum FreeQueryErrorCode {
	META_DATASOURCE_NOT_EXIST, CATALOG_ELEMENT_NOT_FOUND, UNKOWN_ERROR, CLIENT_USER_NOT_LOGIN
}
