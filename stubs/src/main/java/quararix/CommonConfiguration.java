// Stand-in for the host platform: the server's configuration (its locale).
package quararix;

import java.util.Locale;

public class CommonConfiguration {
	private static final CommonConfiguration INSTANCE = new CommonConfiguration();

	public static CommonConfiguration getInstance() {
		return INSTANCE;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
