/*
 * Wraps one spreadsheet row as a list of cell strings, plus where the row came from and optional
 * column headers, and resolves per-column values from JSON column configs. getCell(JSONObject) is
 * the central resolver. Depending on "bindingType", it returns a fixed value, delegates to a
 * generator class, reads a cell by Excel column letter, or joins several cells into a key. The
 * name-based getCell, getLongCell and getObjectCell all funnel into it. getObjectCell then
 * converts the text to a number or a SQL date or timestamp. modifyCellValue snapshots the original
 * cells before the first edit, so toString keeps reporting the values as read.
 */
package quararix.daq.excelimport;

import bof.poi.org.apache.poi.hssf.usermodel.HSSFDateUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.daq.DAQUtil;
import quararix.daq.DataAcquisitionModule;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 表示Excel里一行的数据,每行数据由多个单元格组成
 * @see RowData
 */
public class RowData {
	/**
	 * Used only to log failures to load or instantiate generator classes.
	 */
	private static final Logger LOG = Logger.getLogger(RowData.class);
	
	private ImportFileConfig importFileConfig;
	private int sheetNum;
	private String sheetName;
	private int rowNum;
	/**
	 * Cell texts in column order; index 0 is the first Excel column, and entries may be null.
	 */
	private List<String> cellDatas;
	/**
	 * Copy of cellDatas taken just before the first modifyCellValue call; it stays null until
	 * then.
	 */
	private List<String> originDatas;
    private List<ExcelColumn> columns;
    
    public int getSheetNum() {
		return sheetNum;
	}
	public void setSheetNum(int sheetNum) {
		this.sheetNum = sheetNum;
	}
	public String getSheetName() {
		return sheetName;
	}
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
	public int getRowNum() {
		return rowNum;
	}
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
	/**
     * 设置ImportFileConfig
     * @param importFileConfig
     */
	public void setImportFileConfig(ImportFileConfig importFileConfig) {
		this.importFileConfig = importFileConfig;
	}
	/**
     * 获得ImportFileConfig
     * @return
     */
	public ImportFileConfig getImportFileConfig() {
		return importFileConfig;
	}
	/**
     * 获得所有单元格的数据
     * @return
     */
	public List<String> getCellDatas() {
		return cellDatas;
	}
	
	/**
     * 设置所有单元格的数据
     * @param cellDatas 所有单元格的数据
     */
	public void setCellDatas(List<String> cellDatas) {
		this.cellDatas = cellDatas;
	}
	
	/**
     * 设置Excel列头
     * @param columns
     */
	public void setColumns(List<ExcelColumn> columns) {
		this.columns = columns;
	}
	
	 /**
     * 获取Excel列头
     * @return
     */
	public List<ExcelColumn> getColumns() {
        // When no headers were set, this synthesizes one column per cell, aliased by
        // DAQUtil.getExcelName for its index. It returns that new list without storing it, so
        // this.columns stays empty and the name fallback in getCell(String, boolean) still finds
        // nothing. Null or an empty cell list returns the field as is.
        if ((this.columns == null || this.columns.size() == 0) &&  this.cellDatas != null && cellDatas.size()>0) {
            List<ExcelColumn> cols = new ArrayList<ExcelColumn>();
            for (int i = 0; i < cellDatas.size(); i++) {
                ExcelColumn ec = new ExcelColumn();
                ec.setIndex(i);
                ec.setAlias(DAQUtil.getExcelName(i));
                cols.add(ec);
            }
            return cols;
        }
		return this.columns;
	}
	/**
     * 获得特定Excel列的数值<br/>
     * 列头要与JSON对象里的一条规则(Excel列头一致)才有效,否则返回为空
     * @param excelColumnName Excel的列头,Excel列头名称为A,B 等英文字母标识
     * @return
     */
	public String getCell(String excelColumnName) {
		return getCell(excelColumnName, false);
	}
	/**
	 * 获得Excel一行的特定列的值,该列由对列的位置指定。
	 * @param cellIndex 列的位置索引	
	 * @return 特定列的值
	 */
	public String getCell(int cellIndex) {
		// Out-of-range, negative or missing data yields null rather than an exception; for
		// example, a 3-cell row asked for index 3 returns null.
		if (cellDatas == null || cellDatas.size() <= cellIndex || cellIndex < 0){
			return null;
	    }
		return cellDatas.get(cellIndex);
	}
	
	 /**
     * 获取特定Excel列的值<br/>
     * 列头要与JSON对象里的一条规则(Excel列头)一致才有效,否则返回为空
     * @param columnName 列头名称 
     * @param isDbFieldName true: columnName 数据表的字段名称;false: Excel的列头名称,Excel列头名称为A,B 等英文字母标识
     * @return
     */
	public String getCell(String columnName, boolean isDbFieldName) {
		JSONObject colConfig = null ;
    	// Without an import config, only the header-alias fallback below can produce a value.
    	if(this.importFileConfig != null) {
    		if (isDbFieldName) {
    			colConfig = this.importFileConfig.getColumnConfigByDbFieldName(columnName);
    		}
    		else {
    			colConfig = this.importFileConfig.getColumnConfigByExcelColName(columnName);
    		}
    	}
        // A matching config wins over header aliases, so it can return a fixed or generated value
        // rather than the cell at that letter.
        if (colConfig != null) {
            return getCell(colConfig);
        }
        else if (!isDbFieldName && this.columns != null && this.columns.size() > 0) {
        	
        	for (ExcelColumn col : this.columns) {
        		if (col.getAlias().equals(columnName)) {
        			int columnNum = col.getIndex();
        			return getCell(columnNum);
        		}
        	}
        }
		return null;
	}
	
	 /**
     * 获取特定Excel列的值<br/>
     * 列头要与JSON对象里的一条规则(Excel列头一致)才有效,否则返回为空
     * @param colConfig JSON对象,Excel列头配置信息
     * @return
     */
	public Long getLongCell(JSONObject colConfig) {
		String cellValue = getCell(colConfig);
		// Empty and null cells both give null. Otherwise Long.valueOf throws NumberFormatException
		// for text such as "12.0" or "abc".
		if (StringUtil.isNullOrEmpty(cellValue)) {
			return null;
		}
		return Long.valueOf(cellValue);
	}
	
	 /**
     * 获取特定Excel列的Object类型值<br/>
     * 包括字符类型,Integer,Long,Double,日期格式等<br/>
     * 列头要与JSON对象里的一条规则(Excel列头一致)才有效,否则返回为空<br/>
     * 日期类型未配置格式时,依次按Excel日期数值、yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm 解析
     * @param colConfig JSON对象,Excel列头配置信息
     * @return
     */
	public Object getObjectCell(JSONObject colConfig) throws ParseException {
		Date jd;
		String cellValue = getCell(colConfig);
		String type = colConfig.optString("type", "STRING");
		// The type is resolved before the empty check, so an unknown "type" name throws
		// IllegalArgumentException from Enum.valueOf even when the cell is empty.
		ValueType vType = Enum.valueOf(ValueType.class, type);
		if (StringUtil.isNullOrEmpty(cellValue)) {
			return null;
		}
		Object v = cellValue;
		switch (vType) {
		case STRING:
			break;
		case INTEGER:
			v = Integer.valueOf(cellValue);
			break;
		case DOUBLE:
			v = Double.valueOf(cellValue);
			break;
		case LONG:
			v = Long.valueOf(cellValue);
			break;
		case DATETIME:
		case DATE:
			// The config key is spelled "dateFormart"; a config must use that exact key for its
			// pattern to be applied.
			String format =  colConfig.optString("dateFormart");
			if (StringUtil.isNullOrEmpty(format)) {
				try {
					// Numeric text is taken as an Excel serial day number and converted by
					// HSSFDateUtil. Text that is not numeric falls to the two patterns below. A
					// value with minutes but no seconds fails the first pattern and parses with
					// the second. If both fail, the second ParseException propagates.
					double day = Double.parseDouble(cellValue);
			        v = HSSFDateUtil.getJavaDate(day);
				}catch(Exception e) {
					try {
						format = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat sdf = new SimpleDateFormat(format);
						v = sdf.parse(cellValue);
					}catch(Exception ep) {
						format = "yyyy-MM-dd HH:mm";
						SimpleDateFormat sdf = new SimpleDateFormat(format);
						v = sdf.parse(cellValue);
					}
				}
			}
			else {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				v = sdf.parse(cellValue);
			}
			
			// Every branch above leaves a java.util.Date in v. DATE then keeps only a
			// java.sql.Date of that instant, and DATETIME a Timestamp.
			jd = (Date) v;
			if (vType.equals(ValueType.DATE)) {
				v = new java.sql.Date(jd.getTime());
			}
			else {
				v = new Timestamp(jd.getTime());
			}
			break;
		default:
			break;
	}
		return v;
	}
    /**
     * 获取特定Excel列的值<br/>
     * 列头要与JSON对象里的一条规则(Excel列头一致)才有效,否则返回为空
     * @param colConfig JSON对象,Excel列头配置信息
     * @return
     */
	public String getCell(JSONObject colConfig) {
		if (colConfig == null) {
			return null;
		}
		// An empty or missing bindingType is handled like "BindingColumn".
		String valueSource = colConfig.optString("bindingType");
		StringBuffer keyBuff = null;
		if ("BindingFixedValue".equals(valueSource)) {
			return colConfig.optString("fixedValue");
		}
		else if ("BindingJavaClass".equals(valueSource)) {
			String className = colConfig.optString("javaClassName");
			String jciKey = "javaClassInstance";
			ICellDataGenerator cellDataGenerator;
			// The generator is created once per config object and cached inside it under
			// "javaClassInstance". Later rows sharing the same JSONObject reuse that instance, and
			// the caller's config is modified as a side effect. Load and instantiation failures
			// are logged and rethrown as RuntimeException with a localized message.
			if (!colConfig.has(jciKey)) {
				try {
					Class cls = DataAcquisitionModule.getInstance().getDaoModule().loadClass(className);
					cellDataGenerator = (ICellDataGenerator)cls.newInstance();
					colConfig.put(jciKey, cellDataGenerator);
				} catch (ClassNotFoundException e) {
					LOG.error(className, e);
					throw new RuntimeException(StringUtil.getLanguageValue("Classnotfoundforcolumnbinding") + ":" + className);
				} catch (InstantiationException e) {
					LOG.error(className, e);
					throw new RuntimeException(StringUtil.getLanguageValue("Classforcolumnbinding") + ":" + className + StringUtil.getLanguageValue("Cannotcreateinstance")  + "!");
				} catch (IllegalAccessException e) {
					LOG.error(className, e);
					throw new RuntimeException(StringUtil.getLanguageValue("Classforcolumnbinding") + StringUtil.getLanguageValue("Error") + ":" + className);
				}
			}
			else {
				cellDataGenerator = (ICellDataGenerator)colConfig.opt(jciKey);
			}
			// The generator gets the config, this row and the import config, so it may compute
			// from any other cell.
			return cellDataGenerator.getCellValue(colConfig, this, this.getImportFileConfig());
		}
		else if (StringUtil.isNullOrEmpty(valueSource) || "BindingColumn".equals(valueSource)) {
			String columnName = colConfig.optString("excelColumn");
			// Column letters are mapped to a zero-based index by DAQUtil.getExcelColNum, then read
			// with the bounds-checked getCell(int).
			int columnNum = DAQUtil.getExcelColNum(columnName);
			return getCell(columnNum);
		}
		else if (StringUtil.isNullOrEmpty(valueSource) || "GenerateUUIDByColumns".equals(valueSource)) {
			String columns = colConfig.optString("excelColumns");
			keyBuff = new StringBuffer();
			if (!StringUtil.isNullOrEmpty(columns)) {
				String[] columnArray = columns.split(",");
				for (String columnTxt : columnArray) {
			        int columnNum = DAQUtil.getExcelColNum(columnTxt);
			        // Each listed column's value is followed by "_". A null cell appends the text
			        // "null", so "A,C" with values x and null builds "x_null_".
			        keyBuff.append(getCell(columnNum)).append("_");
				}
				// Drops the trailing separator, turning "x_null_" into "x_null". When
				// "excelColumns" is empty, the method returns "".
				keyBuff.setLength(keyBuff.length() - 1);
			}
			return keyBuff.toString();
		}else {
			throw new IllegalArgumentException(StringUtil.getLanguageValue("BindingTypetemporarilynotsupported") + ":"+valueSource+" ");
		}
	}
	
	/**
     * 插入单元格的值
     * @param index 单元格的位置索引
     * @param value 值
     */
	public void insertCell(int index, String value) {
		List<String> targetList = this.cellDatas;
		// Writing past the end pads with nulls. For example, a 2-cell list with index 4 gets nulls
		// at 2 and 3 and the value at 4. cellDatas must be non-null and growable.
		if (index >= targetList.size()) {
			while (index != targetList.size()) {				
				targetList.add(null);
			}
			targetList.add(value);
		}
		else {
			targetList.set(index, value);
		}
	}

	 /**
     * 获取当前行是否是空行
     * @return
     */
	public boolean isBlankRow() {
		if (cellDatas == null || cellDatas.size() == 0) {
			return true;
		}
		boolean isBlank = true;
		for (String cell : this.cellDatas) {
			// Whitespace-only cells count as blank, so a row of spaces is treated as blank.
			if (cell != null && !"".equals(cell.trim())) {
				isBlank = false;
				break;
			}
		}
		return isBlank;
	}
	
	   /**
     * 根据数据表的字段的别名获取值
     * @param columnAlias 数据表的字段的别名
     * @return
     */
	public String getCellByAliasName(String columnAlias) {
		if(StringUtil.isNullOrEmpty(columnAlias))
			return null;
		// Unlike getColumns, headers are not synthesized here; with no headers set, every alias
		// lookup returns null.
		if (cellDatas == null || this.columns==null || this.columns.size()<=0)
			return null;
		// The column's own index picks the cell, as in getCell by name.
		for(ExcelColumn col : this.columns){
			if(columnAlias.equals(col.getAlias())){
				return getCell(col.getIndex());	
			}
		}
		return null;
	}
	
	  /**
     * 根据数据表的字段的别名获取Excel的列头
     * @param columnAlias 数据表的字段的别名
     * @return
     */
	public ExcelColumn getExcelColumnByAliasName(String columnAlias) {
		if(StringUtil.isNullOrEmpty(columnAlias))
			return null;
		if (cellDatas == null || this.columns==null || this.columns.size()<=0)
			return null;
		for(ExcelColumn col : this.columns){
			if(columnAlias.equals(col.getAlias())){
				return col;	
			}
		}
		return null;
	}
	
	/**
	 * 修改指定位置的值
	 * @param index
	 * @param newValue
	 */
	public void modifyCellValue(int index, String newValue) {
		// The snapshot is taken only once, so repeated edits never overwrite the values originally
		// read. cellDatas must be non-null before the first call.
		if (this.originDatas == null) {
			this.originDatas = new ArrayList<String>();
			this.originDatas.addAll(cellDatas);
		}
		this.insertCell(index, newValue);
	}
	
	public String toString() {
		if (cellDatas == null) {
			return "";
		}
		JSONObject result = new JSONObject();
		if (this.columns != null && this.columns.size() > 0) {
			result.put("columns", this.columns);
		}
		// Once a cell has been modified, the JSON shows the original values, not the current ones.
		if (this.originDatas == null) {
			result.put("cellDatas", cellDatas);
		}
		else {
			result.put("cellDatas", this.originDatas);
		}
		return result.toString();
	}
}
