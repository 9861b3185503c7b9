/*
 * Supplies ID cells: each call returns a newly generated UUID string and ignores all three
 * arguments.
 */
package quararix.daq.excelimport;

import quararix.net.sf.json.JSONObject;
import quararix.util.UUIDGenerator;

/**
 * 默认ID字段数据生成类
 */
public class IDCellDataGenerator implements ICellDataGenerator{

	@Override
	public String getCellValue(JSONObject colConfig, RowData rowData,ImportFileConfig config) {
		return UUIDGenerator.generate();
	}

}
