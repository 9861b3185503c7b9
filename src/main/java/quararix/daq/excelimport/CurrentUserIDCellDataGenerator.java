/*
 * Supplies a generated cell value: the name of the current user held by the data acquisition
 * module's state module.
 */
package quararix.daq.excelimport;

import quararix.daq.DataAcquisitionModule;
import quararix.net.sf.json.JSONObject;

public class CurrentUserIDCellDataGenerator implements ICellDataGenerator {

	@Override
	public String getCellValue(JSONObject colConfig, RowData rowData,
			ImportFileConfig config) {
		return DataAcquisitionModule.getInstance().getStateModule()
				.getCurrentUser().getName();
	}

}
