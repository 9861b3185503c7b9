// Stand-in for the host platform: the system settings, read from Java system properties.
package quararix.freequery.config;

public class ConfigService {
	private static final ConfigService INSTANCE = new ConfigService();

	public static ConfigService getInstance() {
		return INSTANCE;
	}

	public String getConfigValue(String key) {
		return System.getProperty(key);
	}
}
