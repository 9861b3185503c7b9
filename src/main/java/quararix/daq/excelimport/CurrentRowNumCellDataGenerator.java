/*
 * Supplies a generated cell value: the number of the row being imported, as decimal text.
 */
package quararix.daq.excelimport;

import quararix.net.sf.json.JSONObject;

public class CurrentRowNumCellDataGenerator implements ICellDataGenerator {

	@Override
	public String getCellValue(JSONObject colConfig, RowData rowData,
			ImportFileConfig config) {
		return Integer.toString(rowData.getRowNum());
	}

}
