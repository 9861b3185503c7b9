// Stand-in for the host platform: the licence keys; no key is granted here.
package quararix.framework;

import java.util.Collections;
import java.util.Map;

public class FrameworkConfiguration {
	private static final FrameworkConfiguration INSTANCE = new FrameworkConfiguration();

	public static FrameworkConfiguration getInstance() {
		return INSTANCE;
	}

	public Map<String, Object> getLicenseKeyMap() {
		return Collections.emptyMap();
	}
}
