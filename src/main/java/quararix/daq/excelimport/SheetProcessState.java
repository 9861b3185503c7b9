/*
 * Holds the mutable state of processing one sheet. This covers row, error and success counts, the
 * start and end row numbers, a stop flag, the current columns and header row number, the row
 * importer in use, and the sheet's result. It contains no logic. Each field is only stored and
 * returned by plain accessors, so keeping the counts consistent and acting on the stop flag are
 * left to the code that uses it.
 */
package quararix.daq.excelimport;

import java.util.List;

/**
 * 表单的处理状态
 */

class SheetProcessState {
	/**
	 * Kept separately from the error and success counts; nothing here makes it equal their sum.
	 */
	private int curRowCount;
	private int curErroRowCount;
	private int curSuccessCount;
	private int curStartRowNum;
	private int curEndRowNum;
	/**
	 * Only recorded here; setting it does not interrupt anything by itself.
	 */
	private boolean stopImport;
	private List<ExcelColumn> curColumns;
	private int curColNameRowNum;
	private IRowDataImporter curRowDataImportFlow;
	/**
	 * 记录当前执行表单的结果
	 */
	protected SheetImporterResult curSheetImporterResult;
	
	public int getCurErroRowCount() {
		return curErroRowCount;
	}
	public void setCurErroRowCount(int curErroRowCount) {
		this.curErroRowCount = curErroRowCount;
	}
	public int getCurSuccessCount() {
		return curSuccessCount;
	}
	public void setCurSuccessCount(int curSuccessCount) {
		this.curSuccessCount = curSuccessCount;
	}
	public int getCurStartRowNum() {
		return curStartRowNum;
	}
	public void setCurStartRowNum(int curStartRowNum) {
		this.curStartRowNum = curStartRowNum;
	}
	public int getCurEndRowNum() {
		return curEndRowNum;
	}
	public void setCurEndRowNum(int curEndRowNum) {
		this.curEndRowNum = curEndRowNum;
	}
	public boolean isStopImport() {
		return stopImport;
	}
	public void setStopImport(boolean stopImport) {
		this.stopImport = stopImport;
	}
	
	public List<ExcelColumn> getCurColumns() {
		return curColumns;
	}
	public void setCurColumns(List<ExcelColumn> curColumns) {
		this.curColumns = curColumns;
	}
	public int getCurColNameRowNum() {
		return curColNameRowNum;
	}
	public void setCurColNameRowNum(int curColNameRowNum) {
		this.curColNameRowNum = curColNameRowNum;
	}
	public IRowDataImporter getCurRowDataImportFlow() {
		return curRowDataImportFlow;
	}
	public void setCurRowDataImportFlow(IRowDataImporter curRowDataImportFlow) {
		this.curRowDataImportFlow = curRowDataImportFlow;
	}
	public int getCurRowCount() {
		return curRowCount;
	}
	public void setCurRowCount(int curRowCount) {
		this.curRowCount = curRowCount;
	}
	public SheetImporterResult getCurSheetImporterResult() {
		return curSheetImporterResult;
	}
	public void setCurSheetImporterResult(
			SheetImporterResult curSheetImporterResult) {
		this.curSheetImporterResult = curSheetImporterResult;
	}
	
}
