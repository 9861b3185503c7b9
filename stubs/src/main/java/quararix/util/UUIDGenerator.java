// Stand-in for the host platform: unique ids.
package quararix.util;

import java.util.UUID;

public final class UUIDGenerator {
	private UUIDGenerator() {
	}

	public static String generate() {
		return "I" + UUID.randomUUID().toString().replace("-", "");
	}
}
