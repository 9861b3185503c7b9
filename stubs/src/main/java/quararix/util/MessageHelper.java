// Stand-in for the host platform: messages from the resource bundle named after a class, falling back to the key.
package quararix.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageHelper {
	private final String bundleName;

	private MessageHelper(String bundleName) {
		this.bundleName = bundleName;
	}

	public static MessageHelper getInstance(Class<?> cls) {
		return new MessageHelper(cls.getName());
	}

	public String getMessage(String key) {
		try {
			return ResourceBundle.getBundle(bundleName).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
