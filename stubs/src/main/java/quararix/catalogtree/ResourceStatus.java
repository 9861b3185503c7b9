// Stand-in for the host platform: the audit status of a new resource.
package quararix.catalogtree;

public enum ResourceStatus {
	NULL, BLANK
}
