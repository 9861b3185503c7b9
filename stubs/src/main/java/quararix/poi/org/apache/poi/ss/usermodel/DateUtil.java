// Stand-in for the host platform: the host's own copy of POI's date conversion, handed on to POI.
package quararix.poi.org.apache.poi.ss.usermodel;

import java.util.Date;

public final class DateUtil {
	private DateUtil() {
	}

	public static Date getJavaDate(double date) {
		return org.apache.poi.ss.usermodel.DateUtil.getJavaDate(date);
	}
}
