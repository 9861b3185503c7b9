package quararix.daq.excelimport;

import quararix.net.sf.json.JSONObject;

/**
 * IRuleValidator接口
 */
public interface IRuleValidator {
	/**
	 * 检查单元格是否符合规则
	 * @param colConfig 当前单元格的配置
	 * @param rowData 包含导入那一行所有数据的对象
	 * @param conf 整个excel设定的配置
	 * @return 验证结果记录
	 */
	public RuleValidatorResult valid(JSONObject colConfig, RowData rowData, ImportFileConfig conf) throws Exception;
}
