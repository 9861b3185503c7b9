// Stand-in for the host platform: web helpers (the user's locale from the request).
package quararix.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class CommonUtil {
	private static final CommonUtil INSTANCE = new CommonUtil();

	public static CommonUtil getInstance() {
		return INSTANCE;
	}

	public Locale getUserLocale(HttpServletRequest request) {
		return request.getLocale();
	}
}
