package quararix.daq.excelimport;

/**
 * Receives rows one at a time and can end reading of the current sheet early.
 */
public interface IExcelRowDataProcessor {
	/**
	 * 逐行处理Excel的 {@link RowData}
	 * @param rowData
	 */
	public void processRow(RowData rowData);
	/**
	 * 是否停止当前sheet 的读取。<br>
	 * 如果true，则停止当前sheet的读取，转而读取下一个sheet。if the value is true, it will not read the current sheet
	 */
	public boolean stopProcessCurrentSheet();
}
