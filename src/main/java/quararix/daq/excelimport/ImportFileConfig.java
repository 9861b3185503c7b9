/*
 * Holds one file's import settings as JSON together with the import time, a lazily opened database
 * connection, a lazily created rule validator and an OutputDataSource built over this object.
 * getConn opens a pooled connection for the config's dataSourceId with auto-commit off unless
 * setConn supplied one, and isCloseConnectionOnEnd tells callers whether the connection was opened
 * here. Column lookups scan the columnConfigs array for the first entry whose fieldName or
 * excelColumn matches.
 */
package quararix.daq.excelimport;

import java.sql.Connection;
import java.util.Date;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.daq.DataAcquisitionModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 
 *  每个文件的配置信息类 包括连接、时间和具体的配置
 */
public class ImportFileConfig {
	private static final Logger LOG = Logger.getLogger(ImportFileConfig.class);
	/**每个配置文件的配置结果*/
	private JSONObject config;
	/**数据库连接*/
	private Connection conn;
	
	/**导入时间*/
    private Date importTime;
    /**自定义验证*/
    private IRuleValidator ruleValidator;
    /**是否在所有工作做完后关闭数据库连接*/
    private boolean closeConnectionOnEnd=true;
    
    /**
     * 数据输出
     */
    private OutputDataSource outputDataSource;
	
	public ImportFileConfig(Date importTime,JSONObject config){
		this.importTime=importTime;
		validConfig(config);
		this.config=config;
		// Runs last so the OutputDataSource is created with config and importTime already set.
		initOutputDataSource();
	}
	
	public JSONObject getConfig(){
		return this.config;
	}
	
	public void setConfig(JSONObject config){
		this.config=config;
	}
	
	/**
	 * Opened once and cached; auto-commit is off, so changes stay uncommitted until a caller
	 * commits on this connection. A missing dataSourceId throws a QuararixException before the
	 * pool is used, and a pool or setAutoCommit failure becomes a RuntimeException naming the id.
	 */
	public Connection getConn(){
		if(this.conn==null){
			String dsId=config.optString("dataSourceId");
			if(StringUtil.isNullOrEmpty(dsId)){
				throw new QuararixException(ImporterErroCode.IMPORTCONFIG_DATASOURCEID_CANNOT_BE_NULL);
			}
			try {
				this.conn=ConnectionPool.getInstance().getConnection(dsId);
				this.conn.setAutoCommit(false);
				closeConnectionOnEnd=true;
			} catch (Exception e) {
				throw new RuntimeException(StringUtil.getLanguageValue("Whenyouexecutetheimportconnectthedatasource")+"'"+dsId+StringUtil.getLanguageValue("Failed")+"'!");
			}
		}
		return this.conn;
	}
	
	/**
	 * A non-null connection given here is returned by getConn as is, and closeConnectionOnEnd
	 * turns false because this object did not open it.
	 */
	public void setConn(Connection conn){
		this.conn=conn;
		closeConnectionOnEnd=false;
	}
	
	
	public void setImportTime(Date importTime){
		this.importTime=importTime;
	}
	
	public Date getImportTime(){
		return this.importTime;
	}
	
	public void setRuleValidator(IRuleValidator ruleValidator){
		this.ruleValidator=ruleValidator;
	}
	
	/**
	 * Created on first call and cached: no ruleValidClass gives a DefaultRuleValidator; otherwise
	 * the named class is loaded through the data-acquisition DAO module and built with its
	 * no-argument constructor. Load and construction failures are logged and rethrown, leaving the
	 * field null so the next call tries again.
	 */
	public IRuleValidator getRuleValidator() throws Exception{
		if(this.ruleValidator==null){
			String className=this.getConfig().optString("ruleValidClass");
			if(null==this.getConfig() || StringUtil.isNullOrEmpty(className)){
				this.ruleValidator=new DefaultRuleValidator();
			}else{
				Class cls;
				try {
					cls = DataAcquisitionModule.getInstance().getDaoModule().loadClass(className);
					this.ruleValidator= (IRuleValidator) cls.newInstance();
				} catch (ClassNotFoundException e) {
					LOG.error("ClassNotFoundException erro",e);
					throw e;
				} catch (InstantiationException e){
					LOG.error("InstantiationException erro",e);
					throw e;
				} catch (IllegalAccessException e) {
					LOG.error("IllegalAccessException erro",e);
					throw e;
				}
			}
		}
		return this.ruleValidator;
	}
	
	public void setOutputDataSource(OutputDataSource outputDataSource){
		this.outputDataSource=outputDataSource;
	}
	
	public OutputDataSource getOutputDataSource(){
		return this.outputDataSource;
	}
	
	public boolean isCloseConnectionOnEnd(){
		return closeConnectionOnEnd;
	}
	

	public String getTableName(){
		if(this.config!=null){
			return this.config.optString("tableName");
		}
		return null;
	}
	
	/**
	 * 通过数据库字段名获取excel字段名称
	 * @param dbFieldName
	 * @return
	 */
	public String getExcelColNameByDbFieldName(String dbFieldName) {
		JSONObject colConfig = this.getColumnConfigByDbFieldName(dbFieldName);
		if (colConfig != null){
			return colConfig.optString("excelColumn");
		}
		return null;
	}
	
	//通过数据库字段名获取对应COLUMN的配置项(如id->D)
	public JSONObject getColumnConfigByDbFieldName(String dbFieldName) {
		if ((this.config == null) || (dbFieldName == null)){
			return null;
		}
		JSONArray columnConfigs = this.config.optJSONArray("columnConfigs");
		int clen = columnConfigs.length();
	    for (int i = 0; i < clen; i++) {
			JSONObject colConfig = columnConfigs.optJSONObject(i);
			if (colConfig != null) {
				String fieldName = colConfig.optString("fieldName");
				if (dbFieldName.equals(fieldName)){
					return colConfig;
				}
			}
	    }
	    return null;
	}

	//通过EXCEL列名获取对应COLUMN的配置项(如D->id)
	public JSONObject getColumnConfigByExcelColName(String excelColName) {
		if ((this.config == null) || (excelColName == null)){
	      return null;
		}
		JSONArray columnConfigs = this.config.optJSONArray("columnConfigs");
		int clen = columnConfigs.length();
	    for (int i = 0; i < clen; i++) {
	    	JSONObject colConfig = columnConfigs.optJSONObject(i);
	    	if (colConfig != null) {
	    		String excelColumn = colConfig.optString("excelColumn");
	    		if (excelColName.equals(excelColumn)){
	    			return colConfig;
	    		}
	    	}
	    }
	    return null;
	}
	
	private void initOutputDataSource(){
		outputDataSource=new  OutputDataSource(this);
	}
	
	private boolean validConfig(JSONObject config){
		return true;
	}
	
}
