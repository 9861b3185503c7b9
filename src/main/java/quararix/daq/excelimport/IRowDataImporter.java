package quararix.daq.excelimport;

import java.util.List;

/**
 * Per-row import steps. Each step returns the row's error list, and the caller's list is passed as
 * invalids to the later steps.
 */
public interface IRowDataImporter {
	/**
	 * 处理excel每行的数据,返回成功失败数
	 * @param rowData 包括该行数据值及单元格信息
	 * @param conf excel设定的配置
	 * @return
	 * @throws Exception
	 */
	public RowDataImporterResult process(RowData rowData,ImportFileConfig conf) throws Exception;
	
	/**
	 * 验证一行数据的正确性
	 * @param rowData 包括该行数据值及单元格信息
	 * @param conf excel设定的配置
	 * @return
	 */
	public List<RowDataImporterException> valid(RowData rowData, ImportFileConfig conf) throws Exception;
	
	/**
	 * 处理异常
	 * 
	 * @param rowData 包括该行数据值及单元格信息
	 * @param conf 配置文件
	 * @return
	 */
	public List<RowDataImporterException> processExceptions(RowData rowData,ImportFileConfig conf, List<RowDataImporterException> invalids) throws Exception;
	
	/**
	 * 插入该行
	 * @param rowData 包括该行数据值及单元格信息
	 * @param conf 配置文件
	 * @return 
	 */
	public List<RowDataImporterException> insert(RowData rowData,ImportFileConfig conf, List<RowDataImporterException> invalids) throws Exception;
	
	/**
	 * 更新该行
	 * @param rowData 包括该行数据值及单元格信息
	 * @param conf 配置文件
	 * @return 
	 */
	public List<RowDataImporterException> update(RowData rowData, String primaryKeys, ImportFileConfig conf) throws Exception;
	
	/**
	 * 当前数据是否导入完毕，导入结束后的额外操作记录
	 * @param rowData 包括该行数据值及单元格信息
	 * @param conf 配置文件
	 * @return 
	 */
	public List<RowDataImporterException> afterProcess(RowData rowData,ImportFileConfig conf, List<RowDataImporterException> invalids) throws Exception;
	
	/**
	 * 添加导入操作日志
	 * @param rowData 包括该行数据值及单元格信息
	 * @param conf 配置文件
	 */
	public void addOperationLog(RowData rowData,ImportFileConfig conf, List<RowDataImporterException> invalids);
}
