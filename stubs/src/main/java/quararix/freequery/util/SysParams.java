// Stand-in for the host platform: names of system settings.
package quararix.freequery.util;

public final class SysParams {
	public static final String RESOURCES_AUDIT = "RESOURCES_AUDIT";

	private SysParams() {
	}
}
