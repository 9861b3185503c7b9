/*
 * Supplies the current time as cell text in the pattern yyyy-MM-dd HH:mm:ss, built fresh for each
 * call.
 */
package quararix.daq.excelimport;

import java.text.SimpleDateFormat;
import java.util.Date;

import quararix.net.sf.json.JSONObject;

public class CurrentTimeCellDataGenerator implements ICellDataGenerator {

	@Override
	public String getCellValue(JSONObject colConfig, RowData rowData,
			ImportFileConfig config) {
		Date cDate = new Date();
		String formString = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formString);
		// The date check in the row importer reads dateFormart from the column config, so it
		// parses this value with the same pattern.
		colConfig.put("dateFormart", formString);
		return sdf.format(cDate);
	}

}
