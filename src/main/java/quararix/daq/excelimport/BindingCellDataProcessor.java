/*
 * Pre-reads a spreadsheet to fill bound-cell values into column configs. process runs an
 * event-model reader that calls processRow for each row. On a sheet change processRow takes the
 * sheet's first matching config and gathers its BindingCell columns. On each row it writes a bound
 * cell's value into fixedValue and switches that column to BindingFixedValue. The column config
 * objects are changed in place, so code that later uses the same configs sees the filled values.
 */
package quararix.daq.excelimport;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.daq.DAQUtil;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 绑定单元格的数据提取类，把绑定单元格的值写入对应列配置的fixedValue
 *
 */
public class BindingCellDataProcessor implements IExcelRowDataProcessor{
	/**
	 * Set when the current sheet has no config and reported through stopProcessCurrentSheet.
	 */
	protected boolean stopImport = false;// 是否停导入
	private static final Logger LOG = Logger.getLogger(BindingCellDataProcessor.class);

	protected List<ImportFileConfig> configs;// 配置信息
	protected int curSheetIndex = -1;// 当前工作表索引
	protected String curSheetName = "";// 当前工作表名

	protected ImportFileConfig curImportFileConfig;// 当前工作表数据处理配置信息

	protected List<JSONObject> curBindingCellColConfigs = null;// 绑定单元格的导入信息

	/**
	 * 构造
	 * @param configs 导入配置信息
	 */
	public BindingCellDataProcessor(List<ImportFileConfig> configs){
		this.configs = configs;
	}
	
	/**
	 * 读取数据文件，提取绑定单元格的值
	 * @param fileName 数据文件名称
	 */
	public void process(String fileName) throws Exception{
		// The reader calls back processRow and stopProcessCurrentSheet on this instance.
		IExcelReader reader = ExcelReaderFactory.getEventModelExcelReader(fileName, this);// 创建Excel读取类（使用事件处理模型读取）
		reader.read();
	}

	@Override
	public void processRow(RowData rowData) {
		String sheetName = rowData.getSheetName();
		int sheetIndex = rowData.getSheetNum();
		// 如果工作表变更
		if (curSheetIndex != sheetIndex) {
			stopImport = false;
			curSheetIndex = sheetIndex;
			curSheetName = sheetName;
			// Only the first matching config is used here, unlike
			// AbstractImporter.getCurrentSheetConfigs.
			curImportFileConfig = getCurrentSheetConfig(sheetIndex, sheetName);//获取当前解析工作表的导入配置信息
			if(curImportFileConfig == null || curImportFileConfig.getConfig() == null){
				stopImport = true;
				return;//当前工作表没有配置信息，不用处理
			}
			JSONArray columnConfigs = curImportFileConfig.getConfig().optJSONArray("columnConfigs");// 导入工作表列的配置信息
			//把列绑定为单元格值的导入工作表列的配置信息
			curBindingCellColConfigs = new ArrayList<JSONObject>();
			for (int i = 0; columnConfigs != null && i < columnConfigs.length(); i++) {
				JSONObject colConfig = columnConfigs.optJSONObject(i);
				String bindingType = colConfig.optString("bindingType");
				if ("BindingCell".equalsIgnoreCase(bindingType)) {
					curBindingCellColConfigs.add(colConfig);
				}
			}
		}
		
		// Reached on later rows of a sheet without config, since curSheetIndex no longer differs.
		if(curImportFileConfig == null || curImportFileConfig.getConfig() == null){
			return;//当前工作表没有配置信息，不用处理
		}
		
		//处理绑定单元格
		if (curBindingCellColConfigs != null && curBindingCellColConfigs.size() > 0) {
			// Runs backwards so remove(i) cannot shift entries not yet visited. excelRow is
			// 1-based: excelRow 3 binds getRowNum 2.
			for (int i = curBindingCellColConfigs.size() - 1; i >= 0; i--) {
				JSONObject coli = curBindingCellColConfigs.get(i);
				int bindRow = coli.optInt("excelRow", -1) - 1;
				int bindCol = DAQUtil.getExcelColNum(coli.optString("excelColumn"));
				String colName = coli.optString("fieldName");
				String errors = "";
				String errorPrefix = "'" + colName + "'" + StringUtil.getLanguageValue("Bindingcell"); 
				if (bindRow < 0 && bindCol < 0) {// 单元格行和列没有指定
					errors = errorPrefix + StringUtil.getLanguageValue("Boundrowsandcolumnsarenotset");
				} else if (bindRow < 0 && bindCol >= 0) {// 单元格行没有指定
					errors = errorPrefix + StringUtil.getLanguageValue("Boundrowsarenotset");
				} else if (bindCol < 0 && bindRow >= 0) {// 单元格列没有指定
					errors = errorPrefix + StringUtil.getLanguageValue("Boundcolumnsarenotset");
				}

				// An invalid binding is only logged and tried again on the next row. The remaining
				// bindings are still processed.
				if (!StringUtil.isNullOrEmpty(errors)) {
					LOG.error(errors);
					continue;
				} else {
					// 把绑定单元格值赋值给要导入列的配置给fixedValue，并把单元格类型变换为绑定值
					if (rowData.getRowNum() == bindRow) {
						String cellValue = rowData.getCell(bindCol);
						coli.put("fixedValue", cellValue);
						coli.put("bindingType", "BindingFixedValue");
						// 处理完成后此列就不能再处理
						curBindingCellColConfigs.remove(i);
					}
				}
			}
		}
	}

	/**
	 * 获取当前工作表的导入配置信息
	 * @param sheetIndex 工作表索引
	 * @param sheetName 工作表名
	 * @return
	 */
	protected ImportFileConfig getCurrentSheetConfig(int sheetIndex, String sheetName) {
		ImportFileConfig ifc = null;
		if (configs == null) {
			return ifc;
		}
		for (ImportFileConfig config : configs) {
			JSONObject jsonConfig = config.getConfig();
			if (jsonConfig != null) {
				// The sheet name is compared with case here, while AbstractImporter ignores case.
				if (jsonConfig.optInt("sheetIndex", -1) == sheetIndex || sheetName.equals(jsonConfig.optString("sheetName"))) {
					ifc = config;
					break;
				}//end if
			}//end if
		}//end for
		return ifc;
	}

	@Override
	public boolean stopProcessCurrentSheet() {
		return stopImport;
	}

}
