package quararix.daq.excelimport;

import quararix.net.sf.json.JSONObject;

/**
 * CellDataGenerator接口
 */
public interface ICellDataGenerator{
	/**
	 * 获得excel单元格数据
	 * @param colConfig 当前列的配置
	 * @param rowData 包含导入那一行所有数据的对象
	 * @param conf 整个excel设定的配置
	 * @return 单元格内容字符串
	 */
	public String getCellValue(JSONObject colConfig, RowData rowData, ImportFileConfig conf);
}
