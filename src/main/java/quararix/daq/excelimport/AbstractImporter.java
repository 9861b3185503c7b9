/*
 * Imports rows streamed from a spreadsheet reader by applying every import rule configured for the
 * current sheet to each row. processRow detects a change of sheet and commits the previous sheet's
 * rules. For each rule it then swaps that rule's saved progress into the cur* fields, runs
 * processRowRule and stores the progress back. processRowRule finds the start and end rows,
 * resolves bound cells and header rows, and passes rows in range to a row importer while counting
 * outcomes. close commits the last sheet and closes each config's connection that is still open;
 * subclasses supply the configs through getConfigs.
 */
package quararix.daq.excelimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.daq.DAQUtil;
import quararix.daq.DataAcquisitionModule;
import quararix.framework.rmi.RMIModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * Handles several import rules per sheet. The cur* fields hold one rule's state at a time:
 * loadProcessRuleParam loads it from rowProcessStates by ruleName and saveProcessRuleParam saves
 * it back. Rules sharing a ruleName therefore share one state.
 */
public abstract class AbstractImporter implements IExcelImporter {
	/**
	 * Gets one SheetImporterResult per rule and sheet from processRow; getImporterResult derives
	 * overall success from them.
	 */
	protected ImporterResult importerResult = new ImporterResult();// 导入结果
	private static final Logger LOG = Logger.getLogger(AbstractImporter.class);
	protected List<ImportFileConfig> configs;// 配置信息
	/**
	 * Set when the rule's result is marked failed; processRowRule then skips the rule's rows and
	 * commitSheet rolls back instead of committing.
	 */
	protected boolean stopImport = false;// 是否停止导入
	protected int curSheetIndex = -1;// 当前工作表索引
	protected String curSheetName = "";// 当前工作表名
	protected String curRuleName = "";
	protected ImportFileConfig curImportFileConfig;// 当前工作表数据处理配置信息
	protected IRowDataImporter curRowDataImportFlow;// 当前的行处理类
	/**
	 * Both are 0-based values of RowData.getRowNum; -1 means the row has not been found yet.
	 */
	protected int curStartRowNum = -1, curEndRowNum = -1;// 开始结束行号
	/**
	 * 0-based index of the header row used by processRowAsExcelColumn, or -1 when there is none.
	 */
	protected int curColNameRowNum = -1; // 行表头解析
	protected SheetImporterResult curSheetImporterResult = null;// 当前的工作表数据处理结果

	private List<ExcelColumn> curColumns = new ArrayList<ExcelColumn>();// 行表头解析结果
	private int curRowCount = 0;// 当前工作表的总数行数
	private int curErroRowCount = 0;// 当前工作表的错误行数
	private int curSuccessCount = 0;// 当前工作表的成功行数

	protected List<JSONObject> curBindingCellColConfigs = null;// 绑定单元格的导入信息

	/**
	 * Rules matching the current sheet, kept until the next sheet change or close so those can
	 * commit them.
	 */
	protected List<ImportFileConfig> curImportFileConfigs = new ArrayList<ImportFileConfig>();
	/**
	 * Commits in processRow and close run only once some rule has created a result here.
	 */
	protected List<SheetImporterResult> curSheetImporterResults = new ArrayList<SheetImporterResult>();

	/**
	 * Keyed by ruleName and filled by saveProcessRuleParam.
	 */
	protected Map<String, SheetProcessState> rowProcessStates = new HashMap<String, SheetProcessState>(); // 不同规则的参数

	@Override
	public void processRow(RowData rowData) {
		try {
			// Configs are fetched again on every row.
			this.configs = getConfigs();// 获取导入配置信息
			String sheetName = rowData.getSheetName();
			int sheetIndex = rowData.getSheetNum();
			// 如果工作表变更
			if (curSheetIndex != sheetIndex) {
				// Commits the previous sheet's rules while curImportFileConfigs still holds them.
				if (curSheetImporterResults.size() > 0) {
					commitSheetAllRules(curImportFileConfigs);
				}// end if
				// A config applies when its sheetIndex matches or its sheetName matches ignoring
				// case.
				curImportFileConfigs = getCurrentSheetConfigs(sheetIndex, sheetName);// 获取当前解析工作表的导入配置信息
				curSheetIndex = sheetIndex;
				curSheetName = sheetName;
				// These reset values are what the loop below saves under each rule of the new
				// sheet.
				curSheetImporterResult = null;
				curRowCount = 0;
				curErroRowCount = 0;
				curSuccessCount = 0;
				curStartRowNum = -1;
				curEndRowNum = -1;
				stopImport = false;
				curColumns = null;
				curColNameRowNum = -1;

				// Saves the cleared counters under every rule of the new sheet, so the first
				// loadProcessRuleParam for each rule loads a clean state and not one left from an
				// earlier sheet.
				if (curImportFileConfigs != null && curImportFileConfigs.size() > 0) {
					for (int i = 0; i < curImportFileConfigs.size(); i++) {
						curImportFileConfig = curImportFileConfigs.get(i);
						curRuleName = curImportFileConfig.getConfig().getString("ruleName");
						saveProcessRuleParam();
					}
				} else {
					return;// 当前工作表没有配置信息，不用处理
				}
			}// end if

			// Reached on later rows of a sheet without configs, since curSheetIndex no longer
			// differs.
			if (curImportFileConfigs == null || curImportFileConfigs.size() == 0) {
				return;// 当前工作表没有配置信息，不用处理
			}
			for (int c = 0; c < curImportFileConfigs.size(); c++) {
				curImportFileConfig = curImportFileConfigs.get(c);
				if (curImportFileConfig == null || curImportFileConfig.getConfig() == null) {
					continue;// 当前工作表没有配置信息，不用处理
				}
				curRuleName = curImportFileConfig.getConfig().getString("ruleName");
				loadProcessRuleParam();
				// The first row seen by a rule creates its result and adds it to both lists, so
				// getImporterResult and the commits see it.
				if (curSheetImporterResult == null) {
					setSheetImporterResult(true, "");// 初始化一条数据处理结果
					importerResult.getSheetResults().add(curSheetImporterResult);
					curSheetImporterResults.add(curSheetImporterResult);
				}// end if
				processRowRule(rowData);
				saveProcessRuleParam();
			}
		} catch (Exception e) {
			// Any exception, including those from bound-cell or header checks, marks the current
			// rule failed, which sets stopImport, and is saved so later rows of that rule are
			// skipped. Rules after it in the list are not run for this row.
			String errorMessage = e.toString();
			LOG.error(errorMessage, e);
			setSheetImporterResult(false, errorMessage);
			saveProcessRuleParam();
		}
	}

	/**
	 * The binding-cell list is rebuilt on each call; bindings already resolved drop out because
	 * their bindingType was changed to BindingFixedValue in the shared config object.
	 */
	private void processRowRule(RowData rowData) throws Exception {
		int rowNum = rowData.getRowNum();
		// A new row importer is made for every row. If the configured class fails to load, the
		// null result comes with a failed rule, so stopImport returns below before process is
		// called.
		curRowDataImportFlow = getRowDataImportFlowClass(curImportFileConfig);// 初始化工作表行数据处理类
		JSONArray columnConfigs = curImportFileConfig.getConfig().optJSONArray("columnConfigs");// 导入工作表列的配置信息
		// 把列绑定为单元格值的导入工作表列的配置信息
		curBindingCellColConfigs = new ArrayList<JSONObject>();
		for (int i = 0; columnConfigs != null && i < columnConfigs.length(); i++) {
			JSONObject colConfig = columnConfigs.optJSONObject(i);
			String bindingType = colConfig.optString("bindingType");
			if ("BindingCell".equalsIgnoreCase(bindingType)) {
				curBindingCellColConfigs.add(colConfig);
			}
		}

		// 如果不需要导入，直接退出
		if (stopImport) {
			return;
		}
		// isStartRow is true on the first row when no startRowConfig exists; isEndRow stays false
		// until a start is known, so the end is only sought at or after the start.
		rowData.setImportFileConfig(curImportFileConfig);
		// 如果还未设置开始行
		if (curStartRowNum == -1 && isStartRow(curImportFileConfig, rowData)) {
			curStartRowNum = rowNum;
		}
		if (curEndRowNum == -1 && isEndRow(curImportFileConfig, rowData)) {
			curEndRowNum = rowNum;
		}
		// 已过结束行
		if (curEndRowNum != -1 && curEndRowNum != rowNum) {
			// Once an end row is found, only that row goes on; example: end found at row 20, row
			// 20 is processed and row 21 returns here.
			return;
		}
		// 空行是否跳过
		if (rowData.isBlankRow() && curImportFileConfig.getConfig().optBoolean("skipBlankRow", true)) {
			// Reached only when skipBlankRow is missing or true; such rows are not counted.
			return;
		}
		// 处理绑定单元格的导入处理流程
		processBindingCellColumns(rowData);
		// 处理excel行当成excel列名称
		processRowAsExcelColumn(rowData);

		// 如果大于等于开始行 并且 小于等于结束行
		if (curStartRowNum != -1 && rowNum >= curStartRowNum && ((curEndRowNum != -1 && rowNum <= curEndRowNum) || curEndRowNum == -1)) {
			// Bound cells and the header row were handled above even before the start row, since
			// they normally lie above it. Example: start 5 and no end imports rows 5 onward; with
			// end 9 it imports rows 5 to 9.
			curRowCount++;
			// 是否把每一行当成excel列
			if (curColumns != null && curColumns.size() > 0) {
				// Columns come from the header row parsed by processRowAsExcelColumn.
				rowData.setColumns(curColumns);
			}

			RowDataImporterResult rdir = curRowDataImportFlow.process(rowData, curImportFileConfig);
			// Unless exceptionRule is "continue", a failed row marks the rule failed, which sets
			// stopImport and ends this rule's import. The message uses a 1-based row: getRowNum 4
			// is reported as 5.
			if (!rdir.isSuccessed()) {
				curErroRowCount++;
				String exceptionRule = curImportFileConfig.getConfig().optString("exceptionRule");// 异常处理规则
				// 忽略则不设置错误信息更新导入结果信息
				if (!"continue".equals(exceptionRule)) {
					// 设置错误信息停止导入
					setSheetImporterResult(false, StringUtil.getLanguageValue("Rows") + "[" + (rowData.getRowNum() + 1) + "]:" + rdir.getErrorMessages());
				}
			} else {
				curSuccessCount++;
			}
		}
	}

	/**
	 * With no stored state for the rule, the cur* fields keep whatever values they already hold.
	 */
	private void loadProcessRuleParam() {
		SheetProcessState rowProcessState = rowProcessStates.get(curRuleName);
		if (rowProcessState == null) {
			return;
		}
		curRowCount = rowProcessState.getCurRowCount();// 当前工作表的总数行数
		curErroRowCount = rowProcessState.getCurErroRowCount();// 当前工作表的错误行数
		curSuccessCount = rowProcessState.getCurSuccessCount();// 当前工作表的成功行数
		curStartRowNum = rowProcessState.getCurStartRowNum();
		curEndRowNum = rowProcessState.getCurEndRowNum();
		stopImport = rowProcessState.isStopImport();// 是否停止导入
		curColumns = rowProcessState.getCurColumns();// 行表头解析结果
		curColNameRowNum = rowProcessState.getCurColNameRowNum();
		curSheetImporterResult = rowProcessState.getCurSheetImporterResult();// 当前的工作表数据处理结果
	}

	/**
	 * Creates the rule's entry on first save; curColumns and the result object are stored by
	 * reference.
	 */
	private void saveProcessRuleParam() {
		SheetProcessState rowProcessState = rowProcessStates.get(curRuleName);
		if (rowProcessState == null) {
			rowProcessState = new SheetProcessState();
			rowProcessStates.put(curRuleName, rowProcessState);
		}
		rowProcessState.setCurRowCount(curRowCount);
		rowProcessState.setCurErroRowCount(curErroRowCount);
		rowProcessState.setCurSuccessCount(curSuccessCount);
		rowProcessState.setCurStartRowNum(curStartRowNum);
		rowProcessState.setCurEndRowNum(curEndRowNum);
		rowProcessState.setStopImport(stopImport);
		rowProcessState.setCurColumns(curColumns);
		rowProcessState.setCurColNameRowNum(curColNameRowNum);
		rowProcessState.setCurSheetImporterResult(curSheetImporterResult);

	}

	@Override
	public boolean stopProcessCurrentSheet() {
		return stopImport;
	}

	/**
	 * 获取当前工作表的导入配置信息
	 * 
	 * @param sheetIndex
	 *            工作表索引
	 * @param sheetName
	 *            工作表名
	 * @return
	 */
	protected ImportFileConfig getCurrentSheetConfig(int sheetIndex, String sheetName) {
		// Returns the first config whose sheetIndex matches or whose sheetName matches ignoring
		// case.
		ImportFileConfig ifc = null;
		if (configs == null) {
			return ifc;
		}
		for (ImportFileConfig config : configs) {
			JSONObject jsonConfig = config.getConfig();
			if (jsonConfig != null) {
				if (jsonConfig.optInt("sheetIndex", -1) == sheetIndex || sheetName.equalsIgnoreCase(jsonConfig.optString("sheetName"))) {
					ifc = config;
					break;
				}// end if
			}// end if
		}// end for
		return ifc;
	}
	
	/**
	 * 获取当前工作表的导入配置信息
	 * 
	 * @param sheetIndex
	 *            工作表索引
	 * @param sheetName
	 *            工作表名
	 * @return
	 */
	protected List<ImportFileConfig> getCurrentSheetConfigs(int sheetIndex, String sheetName) {
		// Unlike getCurrentSheetConfig, collects every match in configs order, so a config by
		// index and another by name can both apply to one sheet.
		List<ImportFileConfig> ifcs = new ArrayList<ImportFileConfig>();
		if (configs == null) {
			return ifcs;
		}
		for (ImportFileConfig config : configs) {
			JSONObject jsonConfig = config.getConfig();
			if (jsonConfig != null) {
				if (jsonConfig.optInt("sheetIndex", -1) == sheetIndex || sheetName.equalsIgnoreCase(jsonConfig.optString("sheetName"))) {
					ifcs.add(config);
				}// end if
			}// end if
		}// end for
		return ifcs;
	}

	/**
	 * 动态获取配置的Class得到自定义处理构造方法，
	 * 如果没有配置，则做默认行处理，不同的类可以自定义行处理方式
	 * 
	 * @param config
	 *            导入配置信息
	 * @return 行处理实例
	 */
	protected IRowDataImporter getRowDataImportFlowClass(ImportFileConfig config) {
		JSONObject jsonConfig = config.getConfig();
		String className = jsonConfig.optString("processRowClass");// 自定义行处理类名称
		if (jsonConfig == null || StringUtil.isNullOrEmpty(className)) {
			return new DefaultRowDataImporter();// 默认行处理类
		}

		try {
			// Loaded through the DAO module's class loader and built with the no-argument
			// constructor; on failure the rule is marked failed and null is returned.
			Class cls = DataAcquisitionModule.getInstance().getDaoModule().loadClass(className);
			return (IRowDataImporter) cls.newInstance();
		} catch (ClassNotFoundException e) {
			setSheetImporterResult(false, e.toString());// 流处理结果
			LOG.error("ClassNotFoundException erro", e);
		} catch (InstantiationException e) {
			setSheetImporterResult(false, e.toString());// 流处理结果
			LOG.error("InstantiationException erro", e);
		} catch (IllegalAccessException e) {
			setSheetImporterResult(false, e.toString());// 流处理结果
			LOG.error("IllegalAccessException erro", e);
		}
		return null;
	}

	// 获取开始行
	private int getStartRow(ImportFileConfig config) {
		// Returns the 1-based startRowConfig rowNum only when type is "num"; every other case
		// gives -1.
		int defaultValue = -1;
		JSONObject startRowConfig = config.getConfig().optJSONObject("startRowConfig");
		String type = startRowConfig == null ? "" : startRowConfig.optString("type");
		if ("num".equals(type)) {
			int mrowNum = startRowConfig.optInt("rowNum", -1);
			if (mrowNum == -1) {
				return defaultValue;
			} else {
				return mrowNum;
			}
		}
		return defaultValue;
	}

	/**
	 * 是否开始
	 * 
	 * @param rowData
	 *            行数据信息
	 * @return
	 */
	protected boolean isStartRow(ImportFileConfig config, RowData rowData) {
		// No config never starts; a config without startRowConfig starts on the first row checked.
		if (config == null || config.getConfig() == null) {
			return false;
		}
		JSONObject startRowConfig = config.getConfig().optJSONObject("startRowConfig");
		// 默认以第一行作为开始
		if (startRowConfig == null) {
			return true;
		}
		return matchRow(startRowConfig, rowData, true);
	}

	/**
	 * 是否结束
	 * 
	 * @param rowData
	 *            行数据信息
	 * @return
	 */
	protected boolean isEndRow(ImportFileConfig config, RowData rowData) {
		// The end is never detected before a start row is known or on rows above it.
		if (curStartRowNum == -1 || rowData.getRowNum() < curStartRowNum) {
			return false;
		}
		if (config == null || config.getConfig() == null) {
			return false;
		}
		// 以空行结束
		if (config.getConfig().optBoolean("endOnBlankRow")) {
			// endOnBlankRow is checked first, so a blank row ends the range even when endRowConfig
			// names another row.
			if (rowData.isBlankRow()) {
				return true;
			}
		}
		JSONObject endRowConfig = config.getConfig().optJSONObject("endRowConfig");
		if (endRowConfig == null) {
			return false;
		}
		String type = endRowConfig.optString("type");
		if ("emptyRow".equals(type)) {
			return rowData.isBlankRow();
		} else {
			// 匹配指定的行
			return matchRow(endRowConfig, rowData, false);
		}
	}

	/**
	 * 匹配行
	 * 
	 * @param matchConfig
	 *            匹配配置信息
	 * @param rowData
	 *            行数据信息
	 * @param trueOnNull
	 *            空时返回结果
	 * @return 是否匹配
	 */
	protected boolean matchRow(JSONObject matchConfig, RowData rowData, boolean trueOnNull) {
		// trueOnNull is true for start rows, so a missing or incomplete match config starts at
		// once, and false for end rows.
		if (matchConfig == null)
			return trueOnNull;
		String type = matchConfig.optString("type");
		// 以指定列是否包含指定值进行匹配
		if ("column".equals(type)) {
			String columnName = matchConfig.optString("column");
			String columnValue = matchConfig.optString("columnValue");
			if (StringUtil.isNullOrEmpty(columnName) && StringUtil.isNullOrEmpty(columnValue))
				return trueOnNull;
			// A non-empty columnValue is a substring test: "Total" matches a cell "Grand Total".
			// An empty columnValue instead matches a row whose cell is empty.
			String cellValue = rowData.getCell(columnName);
			if (StringUtil.isNullOrEmpty(columnValue)) {
				return StringUtil.isNullOrEmpty(cellValue);
			}
			if (cellValue != null && cellValue.indexOf(columnValue) >= 0) {
				return true;
			}
			return false;
		} else if ("num".equals(type)) {
			int mrowNum = matchConfig.optInt("rowNum", -1);
			if (mrowNum == -1) {
				return trueOnNull;
			}
			// rowNum is 1-based while getRowNum is 0-based: rowNum 3 matches getRowNum 2.
			if (mrowNum == (rowData.getRowNum() + 1)) {
				return true;
			}
			return false;
		}
		return trueOnNull;
	}

	/**
	 * 处理绑定单元格的导入处理流程，把绑定单元格类型变换为绑定值
	 * 
	 * @param rowData
	 */
	private void processBindingCellColumns(RowData rowData) throws Exception {
		// Unlike BindingCellDataProcessor, an invalid binding here throws, which processRow turns
		// into a failed rule.
		if (curBindingCellColConfigs != null && curBindingCellColConfigs.size() > 0) {
			// Runs backwards so remove(i) cannot shift entries not yet visited.
			for (int i = curBindingCellColConfigs.size() - 1; i >= 0; i--) {
				JSONObject coli = curBindingCellColConfigs.get(i);
				// excelRow is 1-based: excelRow 3 binds getRowNum 2.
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

				// A bound cell must not lie below the start row: excelRow 5 gives bindRow 4, which
				// fails when the start row is 3.
				if (!StringUtil.isNullOrEmpty(errors)) {
					throw new Exception(errors);
				} else if (curStartRowNum >= 0 && bindRow > curStartRowNum) {
					throw new Exception(errorPrefix + StringUtil.getLanguageValue("Mustbebeforethestartinglineofthesetting"));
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
	 * 处理excel行当成excel列名称
	 * 
	 * @param rowData
	 * @throws Exception
	 */
	private void processRowAsExcelColumn(RowData rowData) throws Exception {
		JSONObject templateConfig = curImportFileConfig.getConfig();
		boolean rowAsExcelColumn = templateConfig.optBoolean("rowAsExcelColumn", false);// 把每一行当成excel列
		if (rowAsExcelColumn) {
			// colNameRowNum is 1-based. Without it the header is the row just above the start row:
			// startRowConfig rowNum 5 gives index 3, which is row 4.
			curColNameRowNum = templateConfig.optInt("colNameRowNum", -1) - 1;
			// When rowAsExcelColumn is off, curColNameRowNum keeps its saved value, which the
			// sheet change sets to -1.
			if (curColNameRowNum < 0) {
				curColNameRowNum = getStartRow(curImportFileConfig) - 1 - 1;
			}
			if (curColNameRowNum < 0) {
				throw new Exception(StringUtil.getLanguageValue("Thetemplatedoesnotspecifytherowcolumnname"));
			}
		}
		// 把excel行当成excel列名称
		if (curColNameRowNum >= 0 && rowData.getRowNum() == curColNameRowNum) {
			// 验证列名是否匹配
			JSONArray columnConfigs = templateConfig.optJSONArray("columnConfigs");// 导入工作表列的配置信息
			// On the header row, each plain or BindingColumn column's excelColumn name is sought
			// among the cells, exactly or with a leading "*".
			String erro = "";
			for (int i = 0; i < columnConfigs.length(); i++) {
				JSONObject colConfig = columnConfigs.optJSONObject(i);
				String colName = colConfig.optString("excelColumn");
				String bindingType = colConfig.optString("bindingType");
				// 是普通列并已经绑定excel列
				if (!StringUtil.isNullOrEmpty(colName) && (StringUtil.isNullOrEmpty(bindingType) || "BindingColumn".equals(bindingType))) {
					int colIndex = 0;
					boolean matched = false;
					for (String cell : rowData.getCellDatas()) {
						// The first matching cell wins; its position becomes the column's letter
						// name and the original name moves to excelColumnAlis, so later rows read
						// by position.
						if (!StringUtil.isNullOrEmpty(cell) && (colName.equals(cell) || ("*" + colName).equals(cell))) {
							colConfig.put("excelColumnAlis", colName);
							colConfig.put("excelColumn", DAQUtil.getExcelName(colIndex));// 覆盖之前改的值
							matched = true;
							break;
						} else {
							colIndex++;
						}
					}
					// 没有匹配
					if (!matched) {
						if (!"".equals(erro)) {
							erro += ",";
						}
						erro += colName;
					}
				}
			}

			// 行表头解析
			List<String> cellDatas = rowData.getCellDatas();
			// Header columns are built from every cell even when some names did not match; the
			// unmatched names are then reported and the rule fails.
			if (cellDatas != null && cellDatas.size() > 0) {
				curColumns = new ArrayList<ExcelColumn>();
				for (int i = 0; i < cellDatas.size(); i++) {
					ExcelColumn ec = new ExcelColumn();
					ec.setIndex(i);
					ec.setAlias(cellDatas.get(i));
					curColumns.add(ec);
				}
			}
			rowData.setColumns(curColumns);

			if (!erro.equals("")) {
				throw new Exception(StringUtil.getLanguageValue("Templatedoesnotmatch") + erro);
			}
		}
	}

	@Override
	public void afterProcess() {
	}

	@Override
	public void close() throws Exception {
		// Commits the last sheet's rules; the finally block turns autocommit back on and closes
		// each open connection across all configs, even when the commit throws.
		try {
			// 提交数据
			if (curSheetImporterResults.size() > 0) {
				commitSheetAllRules(curImportFileConfigs);
			}
		} finally {
			for (ImportFileConfig config : configs) {
				if (!config.getConn().isClosed()) {
					config.getConn().setAutoCommit(true);
					config.getConn().close();
				}
			}
		}
	}

	// 设置表处理结果
	protected void setSheetImporterResult(boolean success, String errorMessage) {
		// A failure sets stopImport for the current rule. The result is created on demand so a
		// failure always has a result to record into.
		stopImport = !success;
		if (curSheetImporterResult == null) {
			curSheetImporterResult = new SheetImporterResult();
			curSheetImporterResult.setSheetIndex(curSheetIndex);
			curSheetImporterResult.setSheetName(curSheetName);
			curSheetImporterResult.setRuleName(curRuleName);
		}// end if
		curSheetImporterResult.setSuccess(success);
		curSheetImporterResult.setErrorMessage(errorMessage);
	}

	protected ImporterResult getImporterResult() {
		// Overall success is true when any sheet result succeeded, and false when there are no
		// results.
		boolean success = false;
		for (SheetImporterResult sheetR : importerResult.getSheetResults()) {
			if (sheetR.isSuccess()) {
				success = true;
				break;// 只要其中一个sheet处理成功
			}
		}
		importerResult.setSuccess(success);
		return importerResult;
	}

	protected void commitSheetAllRules(List<ImportFileConfig> configs) throws Exception {
		if (configs == null || configs.size() == 0) {
			return;// 当前工作表没有配置信息，不用处理
		}
		// Each rule's state is loaded before commitSheet so stopImport and counters belong to that
		// rule, and saved after because commitSheet may mark it failed.
		for (int i = 0; i < configs.size(); i++) {
			curImportFileConfig = configs.get(i);
			curRuleName = curImportFileConfig.getConfig().getString("ruleName");
			loadProcessRuleParam();
			commitSheet(configs.get(i));
			saveProcessRuleParam();
		}
	}

	protected void commitSheet(ImportFileConfig config) throws Exception {
		if (config == null) {
			return;
		}
		// Runs the output statement, then commits the connection; on error it rolls back the
		// connection and RMI and marks the rule failed.
		if (!stopImport) {
			try {
				if (config.getOutputDataSource() != null) {
					config.getOutputDataSource().executeStatement();
					config.getConn().commit();
					config.getOutputDataSource().closeStatement();
				}
			} catch (Exception e) {
				LOG.error("", e);
				try {
					config.getConn().rollback();
					config.getOutputDataSource().closeStatement();
				} catch (Exception e1) {
					LOG.error("", e1);
				}
				setSheetImporterResult(false, e.toString());// 流处理结果
				RMIModule.getInstance().doRollback();
			}

			// Checked again because a failed commit above sets stopImport; counts are copied only
			// after a successful commit.
			if (!stopImport) {
				RMIModule.getInstance().doCommit();
				curSheetImporterResult.setExceptionCount(curErroRowCount);
				curSheetImporterResult.setTotalCount(curRowCount);
				curSheetImporterResult.setSuccessCount(curSuccessCount);
			}
		} else {
			// A stopped rule rolls back its connection and RMI work.
			if (config.getOutputDataSource() != null) {
				config.getConn().rollback();
				config.getOutputDataSource().closeStatement();
			}
			RMIModule.getInstance().doRollback();
		}

		// Closes the connection only when the config asks for it; close closes the remaining ones.
		if (config.isCloseConnectionOnEnd() && config.getConn() != null && !config.getConn().isClosed()) {
			try {
				config.getConn().setAutoCommit(true);
				config.getConn().close();
			} catch (Exception e) {
				LOG.error("", e);
			}
		}
	}
	
	/**
	 * Called on every row by processRow, so implementations may return a cached list.
	 */
	public abstract List<ImportFileConfig> getConfigs();
}
