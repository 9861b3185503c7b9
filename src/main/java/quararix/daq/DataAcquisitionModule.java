/*
 * Manages data-acquisition import configurations and value lists, turns their JSON rules into
 * Excel import jobs, and rebuilds spreadsheets of rows that failed an import. The single shared
 * instance is wired through its setters and must be activated before use; activate registers the
 * POJOs, catalog DAOs, folder types and built-in cell generators that the other methods rely on.
 * An import run reads the stored rule JSON, fills value-list rules with permitted values, replaces
 * parameter bindings with fixed values from a session parameter panel, and then hands the rules to
 * the importer factory. Session state carries temporary objects between requests: uploaded
 * templates, parameter panels and business views, each stored under a generated client id.
 */
package quararix.daq;

import bof.poi.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import bof.poi.org.apache.poi.ss.usermodel.Cell;
import bof.poi.org.apache.poi.ss.usermodel.CellStyle;
import bof.poi.org.apache.poi.ss.usermodel.DataFormat;
import bof.poi.org.apache.poi.ss.usermodel.DateUtil;
import bof.poi.org.apache.poi.ss.usermodel.Row;
import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.usermodel.Workbook;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceStatus;
import quararix.connectionpool.ConnectionPool;
import quararix.daq.excelimport.CurrentRowNumCellDataGenerator;
import quararix.daq.excelimport.CurrentTimeCellDataGenerator;
import quararix.daq.excelimport.CurrentUserIDCellDataGenerator;
import quararix.daq.excelimport.CurrentUserNameCellDataGenerator;
import quararix.daq.excelimport.ICellDataGenerator;
import quararix.daq.excelimport.IDCellDataGenerator;
import quararix.daq.excelimport.ImportFileConfig;
import quararix.daq.excelimport.ImporterFactory;
import quararix.daq.excelimport.ImporterResult;
import quararix.daq.repository.DataAcquisitionDAOFactory;
import quararix.daq.repository.ImportConfig;
import quararix.daq.repository.ImportLog;
import quararix.daq.repository.ValueList;
import quararix.daq.util.CatalogElementType;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.config.ConfigService;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.SysParams;
import quararix.metadata.IMetadataModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameterPanelService;
import quararix.repository.IDAOModule;
import quararix.state.IStateModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

public class DataAcquisitionModule implements IModule{
	private static final Logger LOG = Logger.getLogger(DataAcquisitionServlet.class);
	/**
	 * Eagerly created singleton; every caller of getInstance shares it, including
	 * createBusinessView, so the injected modules must be set on this object.
	 */
	private static DataAcquisitionModule instance = new DataAcquisitionModule();
	/**
	 * One formatter per thread, because SimpleDateFormat keeps mutable state; the same pattern is
	 * used both to truncate import times and to parse them back in getExcelImportErrorData and
	 * getErrorDataList.
	 */
	private ThreadLocal<SimpleDateFormat> importTimeSdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	private IDAOModule daoModule;
	private ICatalogTreeModule catalogTreeModule;
	private IUserManagerModule userManagerModule;
	private IStateModule stateModule;
	private IMetadataModule metadataModule;
	private IParameterPanelService parameterPanelService;
	/**
	 * Each entry holds name, desc, className and the live generator object under classInstance;
	 * the list stays null until the first registration.
	 */
	private List<JSONObject> excelCellDataGens = null;
	
	public static DataAcquisitionModule getInstance(){
		return instance;
	}

	/**
	 * Uses daoModule, catalogTreeModule, userManagerModule and metadataModule, so all of their
	 * setters must run first or this throws a NullPointerException.
	 */
	@Override
	public void activate() {
		// The import config, import log and value list POJO classes are added here, before any DAO
		// from DataAcquisitionDAOFactory is used by the later methods.
		daoModule.addPOJOClass(ImportConfig.class);
		daoModule.addPOJOClass(ImportLog.class);
		daoModule.addPOJOClass(ValueList.class);
		
		// Catalog nodes typed DAQ_IMPORTCONFIG and DAQ_VALUE_LIST_SETTING are then loaded through
		// these DAOs; both types are also registered as elements that take no children.
		catalogTreeModule.registerDAO(CatalogElementType.DAQ_IMPORTCONFIG.name(), DataAcquisitionDAOFactory.getImportConfigDAO());
		catalogTreeModule.registerDAO(CatalogElementType.DAQ_VALUE_LIST_SETTING.name(), DataAcquisitionDAOFactory.getValueListDAO());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.DAQ_IMPORTCONFIG.name());
		catalogTreeModule.registerNonChildElementType(CatalogElementType.DAQ_VALUE_LIST_SETTING.name());
		catalogTreeModule.registerFolderType(CatalogElementType.DAQ_IMPORTCONFIGS.name());
		catalogTreeModule.registerFolderType(CatalogElementType.DAQ_VALUE_LIST_SETTINGS.name());
		catalogTreeModule.registerFolderType(CatalogElementType.DAQ.name());


		// Resources of this module take part in catalog import and export, duplication, drag
		// handling and metadata reference tracking through the handlers registered in this block.
		catalogTreeModule.registerExporter(
				new DataAcquisitionImporter(catalogTreeModule),
				new DataAcquisitionExporter(userManagerModule, catalogTreeModule));
		catalogTreeModule.registerDuplicator(new DataAcquisitionDuplicator());
		catalogTreeModule.addDragListener(new DAQDragHandler());
		metadataModule.registerReference(new DataAcquisitionReference());
		
		//注册系统内置的ExcelDataGenerator
		registerExcelCellDataGenerator(StringUtil.getLanguageValue("Onlyid", CommonConfiguration.getInstance().getLocale()), StringUtil.getLanguageValue("Generationofonlyid", CommonConfiguration.getInstance().getLocale()), new IDCellDataGenerator());	
		// The built-in generators are registered with localized names and descriptions, in the
		// order in which getExcelCellDataGenerators later lists them.
		registerExcelCellDataGenerator(StringUtil.getLanguageValue("Systemtime", CommonConfiguration.getInstance().getLocale()), StringUtil.getLanguageValue("Systemtimeforexecution", CommonConfiguration.getInstance().getLocale()), new CurrentTimeCellDataGenerator());
		registerExcelCellDataGenerator(StringUtil.getLanguageValue("Currentusername1", CommonConfiguration.getInstance().getLocale()), StringUtil.getLanguageValue("Usernameforimplementation", CommonConfiguration.getInstance().getLocale()), new CurrentUserIDCellDataGenerator());
		registerExcelCellDataGenerator(StringUtil.getLanguageValue("CurrentuserAlias1", CommonConfiguration.getInstance().getLocale()), StringUtil.getLanguageValue("Useraliasforimplementation", CommonConfiguration.getInstance().getLocale()), new CurrentUserNameCellDataGenerator());
		registerExcelCellDataGenerator(StringUtil.getLanguageValue("Thecurrentlinenumber", CommonConfiguration.getInstance().getLocale()), StringUtil.getLanguageValue("Returnsthecurrentlinenumber", CommonConfiguration.getInstance().getLocale()), new CurrentRowNumCellDataGenerator());
	}
	
	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}
	
	public IDAOModule getDaoModule(){
		return this.daoModule;
	}
	
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}
	
	public ICatalogTreeModule getCatalogTreeModule(){
		return this.catalogTreeModule;
	}
	
	public void setUserManagerModule(IUserManagerModule userManagerModule){
		this.userManagerModule = userManagerModule;
	}
	
	public IUserManagerModule getUserManagerModule(){
		return userManagerModule;
	}
	
	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}
	
	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}
	
	public void setParameterPanelService(IParameterPanelService parameterPanelService){
		this.parameterPanelService = parameterPanelService;
	}
	
	public IParameterPanelService getParameterPanelService(){
		return this.parameterPanelService;
	}
	
	/**
	 * 注册Excel单元格数据生成器
	 * @param name
	 * @param desc
	 * @param cellDataGenerator
	 */
	public void registerExcelCellDataGenerator(String name, String desc, ICellDataGenerator cellDataGenerator){
		// A null generator is only logged and skipped; a blank name falls back to the generator's
		// simple class name. Duplicates are not detected, so registering the same class twice
		// gives two entries.
		if(cellDataGenerator!=null){
			if(excelCellDataGens == null) excelCellDataGens = new ArrayList<JSONObject>();
			if(StringUtil.isNullOrEmpty(name)) name = cellDataGenerator.getClass().getSimpleName();
			JSONObject tempGen = new JSONObject();
			tempGen.put("name", name);
			tempGen.put("desc", desc);
			tempGen.put("className", cellDataGenerator.getClass().getName());
			tempGen.put("classInstance", cellDataGenerator);
			excelCellDataGens.add(tempGen);
		}else{
			LOG.warn("RegisterExcelCellDataGenerator" + StringUtil.getLanguageValue("Accepttheclassnamecannotbeempty"));
		}
	}
	
	/**
	 * Returns copies that leave out classInstance, so callers see only name, desc and className;
	 * when nothing is registered the result is null, not an empty list.
	 */
	public List<JSONObject> getExcelCellDataGenerators(){
		if(excelCellDataGens!=null && excelCellDataGens.size()>0){
			List<JSONObject> gens = new ArrayList<JSONObject>();
			for(JSONObject gen: excelCellDataGens){
				JSONObject tempGen = new JSONObject();
				tempGen.put("name", gen.optString("name"));
				tempGen.put("desc", gen.optString("desc"));
				tempGen.put("className", gen.optString("className"));
				gens.add(tempGen);
			}
			return gens;
		}
		return null;
	}
	
	/**
	 * A fresh UUID becomes the id, the catalog node is created under folderId after the save, and
	 * a missing or non-file template entry in the session leaves the config with no template.
	 */
	public ImportConfig createImportConfig(String folderId, String name, String alias, String desc, String fileType, 
			String config, String templateClientId, String extendInfos){
		String id = UUIDGenerator.generate();
		ImportConfig conf = new ImportConfig();
		conf.setId(id);
		conf.setName(name);
		conf.setAlias(alias);
		conf.setDesc(desc);
		conf.setFileType(fileType);
		conf.setConfig(config);
		conf.setExtendInfos(extendInfos);
		// Must follow setExtendInfos, because the helper reads conf.getExtendInfos() rather than
		// its extendInfos argument.
		updateSSReportIdByExtendInfo(conf, extendInfos);
		
		updateTemplate(conf, templateClientId);
		
		DataAcquisitionDAOFactory.getImportConfigDAO().save(conf);	
		this.getCatalogTreeModule().createResourceNode(folderId, conf, CatalogElementType.DAQ_IMPORTCONFIG.name());
		return conf;
	}
	
	/**
	 * 从extendInfos信息中取出ssreportId，保存在ssReportId字段里，用于数据采集模版按照所属模板进行查找
	 * 	extendInfos: 其中包含了采集模板关联的智能表格模版的信息（templateType, ssreportId）
	 * 
	 * @param conf
	 * @param extendInfos
	 */
	private void updateSSReportIdByExtendInfo(ImportConfig conf, String extendInfos) {
			// Example: extendInfos {"templateType":"SSREPORTTEMPLATE","ssreportId":"r1"} gives
			// ssReportId "r1"; any other templateType, a missing ssreportId or empty extendInfos
			// gives null, so a stale id is cleared.
			JSONObject extendJSON = StringUtil.isNullOrEmpty(conf.getExtendInfos()) ? new JSONObject() : JSONObject.fromString(conf.getExtendInfos());
			if("SSREPORTTEMPLATE".equals(extendJSON.optString("templateType")) && extendJSON.has("ssreportId")) {
				String ssReportId = extendJSON.optString("ssreportId");
				conf.setSsReportId(ssReportId);
			}else{
				conf.setSsReportId(null);
			}
				
	}
	
	/**
	 * The name is never changed here, only alias, description, file type, rules and extend info.
	 * Unlike overwriteImportConfig no write check is made, and a blank templateClientId keeps the
	 * stored template.
	 */
	public ImportConfig updateImportConfig(String id, String name, String alias, String desc, String fileType, 
			String config, String templateClientId, String extendInfos){
		ImportConfig conf = DataAcquisitionDAOFactory.getImportConfigDAO().load(id);	
		conf.setAlias(alias);
		conf.setDesc(desc);
		conf.setFileType(fileType);
		conf.setConfig(config);
		conf.setExtendInfos(extendInfos);
		updateSSReportIdByExtendInfo(conf, extendInfos);
		
		// Skipping the call matters: updateTemplate clears the template when nothing is found, so
		// only a given client id can replace or remove it.
		if(!StringUtil.isNullOrEmpty(templateClientId))
			updateTemplate(conf, templateClientId);
		
		DataAcquisitionDAOFactory.getImportConfigDAO().update(conf);	
		this.getCatalogTreeModule().updateCatalogElement(id, conf.getAlias(), conf.getDesc());
		return conf;
	}
	
	/**
	 * Checks WRITE access before loading, keeps the existing name and alias, and always calls
	 * updateTemplate, so a blank or unknown templateClientId removes the stored template.
	 */
	public ImportConfig overwriteImportConfig(String id, String desc, String fileType, 
			String config, String templateClientId, String extendInfos){
		this.getCatalogTreeModule().assertAccessible(id, PurviewType.WRITE);
		ImportConfig conf = DataAcquisitionDAOFactory.getImportConfigDAO().load(id);	
		conf.setDesc(desc);
		conf.setFileType(fileType);
		conf.setConfig(config);
		conf.setExtendInfos(extendInfos);
		updateSSReportIdByExtendInfo(conf, extendInfos);
		
		updateTemplate(conf, templateClientId);
		
		DataAcquisitionDAOFactory.getImportConfigDAO().update(conf);	
		this.getCatalogTreeModule().updateCatalogElement(id, conf.getAlias(), conf.getDesc());
		return conf;
	}
	
	public ImportConfig getImportConfig(String id) {
		return DataAcquisitionDAOFactory.getImportConfigDAO().load(id);	
	}

	/**
	 * Describes every column of the basic table as a JSON array string by reading JDBC column
	 * metadata, marking primary keys in a second pass and finally letting catalog child elements
	 * override aliases. The connection is always returned in finally; QuararixException passes
	 * through unchanged, while any other failure is logged and wrapped in a RuntimeException.
	 */
	public String getAllFields(String tableId){
		Connection conn = null;
		JSONArray fieldList = new JSONArray();
		try{
			BasicTable table = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);		
			DataSource ds = table.getDataSource();		
			conn = ConnectionPool.getInstance().getConnection(ds);		
			DBType dbType = ds.getDriverType();
			// The column pattern "%" matches all columns of the named table in the connection's
			// catalog and the table's schema.
			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), table.getName(), "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			// Some drivers omit the REMARKS column from getColumns, so its presence is checked
			// once from the result metadata before reading it per row.
			boolean hasRemarks = false;
			for(int i=1; i<=rsMeta.getColumnCount(); i++){
				if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
					hasRemarks = true;
					break;
				}
			}
			while(rs.next()){
				JSONObject fieldObj = new JSONObject();
				fieldObj.put("name", rs.getString("COLUMN_NAME"));
				// The alias starts as the column name and may later be replaced by the column
				// comment or a catalog alias.
				fieldObj.put("alias", rs.getString("COLUMN_NAME"));
				fieldObj.put("type", rs.getString("TYPE_NAME"));
				int dataType = rs.getInt("DATA_TYPE");
				switch (dataType) {
				case Types.NVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
					fieldObj.put("dataType", ValueType.STRING);
					break;
				// BIGINT is reported as DOUBLE, not INTEGER, like the floating types below.
				case Types.BIGINT:
					fieldObj.put("dataType", ValueType.DOUBLE);
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
					fieldObj.put("dataType", ValueType.INTEGER);
					break;

				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					fieldObj.put("dataType", ValueType.DOUBLE);
					break;	
				case Types.DECIMAL:
				case Types.NUMERIC: {
					 // Example: NUMERIC(9,0) becomes INTEGER, while NUMERIC(10,0) or NUMERIC(9,2)
					 // becomes DOUBLE.
					 if(rs.getInt("DECIMAL_DIGITS")==0&&rs.getInt("COLUMN_SIZE") < 10){
						 fieldObj.put("dataType", ValueType.INTEGER);
					 }else{
						 fieldObj.put("dataType", ValueType.DOUBLE);
					 }
					break;
				}
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					fieldObj.put("dataType", ValueType.BINARY);
					break;
				case Types.LONGVARCHAR:
				case Types.CLOB:
					fieldObj.put("dataType", ValueType.ASCII);
					break;
				case Types.DATE:
					// On Oracle a DATE column also carries a time of day, so it is treated as
					// DATETIME.
					if(DBType.ORACLE.equals(dbType)) {
						fieldObj.put("dataType", ValueType.DATETIME);
					}
					else {
						fieldObj.put("dataType", ValueType.DATE);
					}
					break;
				case Types.TIME:
					fieldObj.put("dataType", ValueType.TIME);
					break;
				case Types.TIMESTAMP:
					fieldObj.put("dataType", ValueType.DATETIME);
					break;
				default:
					// Any other JDBC type is mapped by DbUtil using the same result row.
					fieldObj.put("dataType", DbUtil.getValueType(dataType, rs));
					break;
				}
				fieldObj.put("nullAble", rs.getInt("NULLABLE")==DatabaseMetaData.columnNullable);
				fieldObj.put("columnSize", rs.getInt("COLUMN_SIZE"));
				fieldObj.put("decimalDigits",rs.getInt("DECIMAL_DIGITS"));
				fieldObj.put("isPrimaryKey", false);
				if(hasRemarks){
					String alias = rs.getString("REMARKS");
					if(!StringUtil.isNullOrEmpty(alias)) {
						//MySQL下按UTF-8重新解码字段注释
						if(table.getDataSource().getDriverType() == DBType.MYSQL){
							// On MySQL the comment bytes are decoded again as UTF-8 so that
							// non-ASCII comments come out readable.
							alias = new String(rs.getBytes("REMARKS"),"UTF-8");
						}
						fieldObj.put("alias", alias);
					}
				}
				fieldList.put(fieldObj);
			}
			rs.close();
			
			// Primary keys are matched by exact, case-sensitive column name; a key column that was
			// not listed above is ignored.
			rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), table.getSchema(), table.getName());
			while(rs.next()){
				String columnName = rs.getString("COLUMN_NAME");
				for(int i=0; i<fieldList.length(); i++){
					JSONObject obj = fieldList.getJSONObject(i);
					if(obj.getString("name").equals(columnName)){
						obj.put("isPrimaryKey", true);
						break;
					}
				}
			}
			rs.close();
			
			// Child elements of the table node are matched by name, and their catalog alias
			// replaces both the column name and the comment as the alias.
			List<? extends ICatalogElement> elementList = this.catalogTreeModule.getChildElements(tableId);
			for(ICatalogElement elem: elementList){
				for(int i=0; i<fieldList.length(); i++){
					JSONObject obj = fieldList.getJSONObject(i);
					if(obj.getString("name").equals(elem.getName())){
						obj.put("alias", elem.getAlias());
						break;
					}
				}
			}
		}catch(QuararixException e){
			throw e;
		}catch(Exception e){
			LOG.error("", e);
			throw new RuntimeException(e.getMessage(), e);
		}finally {
			if(conn!=null)
				try {
					conn.close();
				} catch (SQLException e) {
				}
		}
		return fieldList.toString();
	}
	
	/**
	 * Builds the parameter panel needed to run an import config: it gathers parameters bound to
	 * columns plus parameters referenced by SQL standby values and SQL value lists, stores a new
	 * ParameterPanelBO in the session and fills in default values. The result holds params,
	 * parameterPanelId and clientId, or is an empty map when no parameter is needed.
	 */
	public Map<String,Object> getAllParams(String configId){
		ImportConfig importConfig = this.getImportConfig(configId);
		String jsonConfigsStr = importConfig.getConfig();		
		List<String> bindingParamIds = new ArrayList<String>();
		List<String> valueListIds = new ArrayList<String>();	
		if(!StringUtil.isNullOrEmpty(jsonConfigsStr)) {
			JSONArray jsonConfigs = null;
			JSONObject configObj = JSONObject.fromString(jsonConfigsStr);
			if(configObj!=null) {
				jsonConfigs = configObj.optJSONArray("rules");
			}
			
			for(int i=0; jsonConfigs!=null && i<jsonConfigs.length(); i++) {
				JSONObject jsonConfig = jsonConfigs.optJSONObject(i);
				if(jsonConfig!=null) {
					JSONArray columnConfigs = jsonConfig.optJSONArray("columnConfigs");
					if(columnConfigs!=null && columnConfigs.length()>0) {
						for(int ci=0; ci<columnConfigs.length(); ci++) {
							JSONObject columnConfig = columnConfigs.optJSONObject(ci);
							// Assumes every entry of columnConfigs is a JSON object; a non-object
							// entry makes optJSONObject return null here.
							String bindingType = columnConfig.optString("bindingType");
							if("BindingParam".equals(bindingType)) {
								String paramId = columnConfig.optString("paramId");
								if(!StringUtil.isNullOrEmpty(paramId)) {
									bindingParamIds.add(paramId);
								}
							}
							
							//获取取值范围ids
							JSONArray checkRules = columnConfig.optJSONArray("checkRules");
							if(checkRules!=null && checkRules.length()>0) {
								for(int ri=0; ri<checkRules.length(); ri++) {
									JSONObject rule = checkRules.optJSONObject(ri);
									if(rule!=null && "value_list".equals(rule.optString("type"))) {
										String valueListId = rule.optString("valueListId");
										// An empty valueListId may be added here; it is skipped
										// later when the lists are loaded.
										valueListIds.add(valueListId);
									}
								}
							}
						}
					}
				}
			}
		}
		List<String> linkedParams = new ArrayList<String>();
		Map<String,Parameter> parameterMap = new HashMap<String,Parameter>();      //参数Id和参数对象的映射
		List<Parameter> allDistinctParams = new ArrayList<Parameter>();
		// Each id is loaded once; a repeat is served from parameterMap, and an id that no longer
		// exists is logged and dropped.
		for(String id: bindingParamIds) {
			Parameter tmpParam = null;
			if(parameterMap.containsKey(id)) {
				tmpParam = parameterMap.get(id);
			}else {
				tmpParam = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(id);
				if(tmpParam==null) {
					LOG.warn(StringUtil.getLanguageValue("Bindingparameters") + ":" + id + "," + StringUtil.getLanguageValue("Doesnotexist"));
					continue;
				}
				parameterMap.put(id, tmpParam);
				allDistinctParams.add(tmpParam);
				
				//检查Parameter的下拉结果集是否有依赖参数
				if(ParamExprType.SQL.equals(tmpParam.getStandByType())){
					String standByValue = tmpParam.getStandByValue();
					if(!StringUtil.isNullOrEmpty(standByValue)) {
						// The standby SQL is parsed only to list the parameter ids it references,
						// which then must also appear on the panel.
						Expression exp = new Expression(tmpParam.getStandByValue(), "");
						linkedParams.addAll(exp.getParameterIDsByList());
					}
				}
			}
		}
		
		//验证字段值列表映射的参数
		Map<String,ValueList> valueListMap = new HashMap<String,ValueList>();     //取值范围Id和取值范围对象的映射
		// Value lists are loaded only to find parameters used in their SQL; a missing list is
		// logged and skipped.
		for(String valueListId: valueListIds) {
			ValueList valueList = null;
			if(!valueListMap.containsKey(valueListId) && !StringUtil.isNullOrEmpty(valueListId)) {
				valueList = DataAcquisitionDAOFactory.getValueListDAO().load(valueListId);
				if(valueList==null) {
					LOG.warn(StringUtil.getLanguageValue("Bindingrange") + ":" + valueListId + "," + StringUtil.getLanguageValue("Doesnotexist"));
					continue;
				}
				valueListMap.put(valueListId, valueList);
				
				if(ParamExprType.SQL.equals(valueList.getValueType())){
					String standByValue = valueList.getValue();
					if(!StringUtil.isNullOrEmpty(standByValue)) {
						Expression exp = new Expression(valueList.getValue(), "");
						linkedParams.addAll(exp.getParameterIDsByList());
					}
				}
			}
		}
		
		//填充依赖参数
		for(String id: linkedParams) {
			if(!parameterMap.containsKey(id)) {
				Parameter tmpParam = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(id);
				if(tmpParam==null) continue;
				parameterMap.put(id, tmpParam);
				allDistinctParams.add(0, tmpParam);
			}
		}
		
		if(allDistinctParams.size()>0) {
			String clientId = UUIDGenerator.generate();
			// 将参数面板存入到state中
			ParameterPanelBO pb = new ParameterPanelBO(allDistinctParams);
			
			// Stored under a new client id so that executeImport and closeExcelImportExecutorView
			// can find the panel later through parameterPanelBOId.
			stateModule.setSessionAttribute(clientId, pb);	
			List<ReportParameterBO> reportParameterBOs = pb.getAllParams();
			String parameterPanelId = pb.getParameterPanel().getClientId();
			for(ReportParameterBO p: reportParameterBOs) {
				// The first default value is the real value and an optional second one is its
				// display text; with a single value both are the same.
				ArrayList<String> values = this.parameterPanelService.getParamDefaultValue(parameterPanelId, p.getId());
				if(values!=null && values.size()>0) {
					String v =  values.get(0);
					String displayV = v;
					if(values.size()>1) {
						displayV = values.get(1);
					}
					p.setValue(v, displayV);
				}
			}
			
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("params", pb.getAllParams());
			result.put("parameterPanelId", pb.getParameterPanel().getClientId());
			result.put("clientId", clientId);
			return result;
		}
		return new HashMap<String, Object>();
	}
	
	/**
	 * Lists the rules of an import config as objects with alias taken from ruleName and id taken
	 * from num, which is the id that executeImport's selectedRuleIds refers to. An empty config or
	 * an empty rules array raises a RuntimeException naming the config by alias, or by name when
	 * the alias is blank.
	 */
	public List<JSONObject> getImportConfigRules(String id) {		
		ImportConfig importConfig = DataAcquisitionDAOFactory.getImportConfigDAO().load(id);
		String jsonConfigsStr = importConfig.getConfig();
		String resAlias = importConfig.getAlias();
		if(StringUtil.isNullOrEmpty(resAlias)) {
			resAlias = importConfig.getName();
		}
		String errorMessage = "";
		JSONArray jsonConfigs = null;
		if(StringUtil.isNullOrEmpty(jsonConfigsStr)) {
			errorMessage = "'" + resAlias + "'" + StringUtil.getLanguageValue("Theimportconfigurationisempty");
		}else {
			JSONObject configObj = JSONObject.fromString(jsonConfigsStr);
			if(configObj!=null) {
				jsonConfigs = configObj.optJSONArray("rules");
			}
			if(jsonConfigs==null || jsonConfigs.length()==0){
				errorMessage = "'" + resAlias + "'" + StringUtil.getLanguageValue("Theimportconfigurationisempty");
			}else {
				List<JSONObject> ifcs = new ArrayList<JSONObject>();
				for(int i=0; i<jsonConfigs.length(); i++) {
					JSONObject jsonConfig = jsonConfigs.optJSONObject(i);
					JSONObject item = new JSONObject();
					item.put("alias", jsonConfig.optString("ruleName"));
					item.put("id", jsonConfig.optString("num"));
					ifcs.add(item);
				}
				return ifcs;
			}
		}
		
		if(StringUtil.isNullOrEmpty(errorMessage)) {
			errorMessage = StringUtil.getLanguageValue("Norulesfound") + "!";
		}
		throw new RuntimeException(errorMessage);	
	}
	
	/**
	 * 销毁缓存的编辑模版
	 * @param templateClientId
	 */
	public void clearTemplateCache(String templateClientId) {
		// A blank id is ignored; otherwise the uploaded template kept in the session under this id
		// is removed.
		if(!StringUtil.isNullOrEmpty(templateClientId)) {
			this.getStateModule().removeSessionAttribute(templateClientId);
		}
	}
	
	/**
	 * 关闭Excel导入执行界面的ParameterPanel
	 * @param parameterPanelBOId
	 */
	public void closeExcelImportExecutorView(String parameterPanelBOId){
		// The panel is closed before its session entry is removed; the entry is removed even when
		// it holds no panel.
		if(!StringUtil.isNullOrEmpty(parameterPanelBOId)){
			ParameterPanelBO pb = (ParameterPanelBO)this.getStateModule().getSessionAttribute(parameterPanelBOId);
			if(pb!=null){
				pb.close();
			}
			this.getStateModule().removeSessionAttribute(parameterPanelBOId);
		}
	}
	
	/**
	 * Runs an import of the file at filePath using the selected rules of config id. Value-list
	 * rules are filled in first, then each selected rule is copied into an ImportFileConfig and
	 * adjusted by processImportFileConfig before ImporterFactory runs them all. A RuntimeException
	 * is thrown when the config has no rules or when no configured sheet is found in the file.
	 */
	public ImporterResult executeImport(String id,String filePath,String parameterPanelBOId, String selectedRuleIds) throws Exception{
		ImportConfig importConfig = getImportConfig(id);
		String resAlias = importConfig.getAlias();
		if(StringUtil.isNullOrEmpty(resAlias)) {
			resAlias = importConfig.getName();
		}
		String errorMessage = "";
		String jsonConfigsStr = importConfig.getConfig();
		JSONArray jsonConfigs = null;
		// Formatting and parsing back drops the milliseconds, e.g. 10:15:30.742 becomes 10:15:30;
		// the error logs are later queried with this second-precise time, so the two must match
		// exactly.
		Date importTime = importTimeSdf.get().parse(importTimeSdf.get().format(new Date()));	//精确到秒，不要毫秒
		if(!StringUtil.isNullOrEmpty(jsonConfigsStr)) {
			JSONObject configObj = JSONObject.fromString(jsonConfigsStr);
			if(configObj!=null) {
				jsonConfigs = configObj.optJSONArray("rules");
			}
			if(jsonConfigs!=null && jsonConfigs.length()!=0) {
				List<ImportFileConfig> ifcs = new ArrayList<ImportFileConfig>();
				String sheetNames = "";
				// Runs once over the whole rules array before the loop; it writes a valueList
				// string into the same rule objects that are used below.
				processValueListValues(configObj,parameterPanelBOId);
				// selectedRuleIds is a comma-separated list of rule num values, e.g. "1,3" keeps
				// rules 1 and 3; when blank every rule is imported.
				List<String> ruleIdList = StringUtil.isNullOrEmpty(selectedRuleIds) ? new ArrayList<String>() : Arrays.asList(selectedRuleIds.split(","));
				for(int i=0; i<jsonConfigs.length(); i++) {
					JSONObject jsonConfig = jsonConfigs.optJSONObject(i);
					if(StringUtil.isNullOrEmpty(selectedRuleIds) || ruleIdList.contains(jsonConfig.optString("num"))){
						jsonConfig.put("configId",id);
						// Only the part after the last backslash is stored, so "C:\in\data.xlsx"
						// gives "data.xlsx"; a path with forward slashes is kept whole.
						jsonConfig.put("fileName",filePath.substring(filePath.lastIndexOf("\\")+1));
						ImportFileConfig importFileConfig = new ImportFileConfig(importTime, jsonConfig);					
						processImportFileConfig(importFileConfig,parameterPanelBOId);
						ifcs.add(importFileConfig);
						// Collects the sheet names, each preceded by a space, for the error
						// message shown when none of them is found.
						sheetNames += " " + jsonConfig.optString("sheetName");
					}
				}
				ImporterResult r = null;
				try{
					r = ImporterFactory.executeImport(filePath, ifcs);
				}catch(FileNotFoundException e) {
					LOG.error("DataAcquisitionModule.executeImport", e);
					throw e;
				}catch(Exception e) {
					LOG.error("DataAcquisitionModule.executeImport", e);
					throw e;
				}
				// A missing result or an empty sheet-result list means none of the configured
				// sheets exist in the file.
				if(r==null || r.getSheetResults()==null || r.getSheetResults().size()==0) {
					errorMessage = StringUtil.getLanguageValue("Importexcelfiledoesnotexistanyofthefollowingsheet") + sheetNames + "!";
				}
				else {
					// The caller gets the import time as text, which can be passed back to
					// getExcelImportErrorData to fetch the rows that failed.
					r.setImportTime(importTimeSdf.get().format(importTime));
					return r;
				}
			}else {
				errorMessage = "'" + resAlias + "'" + StringUtil.getLanguageValue("Theimportconfigurationisempty");
			}
		}else {
			errorMessage = "'" + resAlias + "'" + StringUtil.getLanguageValue("Theimportconfigurationisempty");
		}
		
		if(!StringUtil.isNullOrEmpty(errorMessage)) throw new RuntimeException(errorMessage);
		return null;
	}
	
	/**
	 * The id is built as "VALUELIST.<data source name>.<name>", e.g. data source "ds1" and name
	 * "v1" give "VALUELIST.ds1.v1". A missing data source raises META_DATASOURCE_NOT_EXIST, and
	 * WRITE access on the parent node is checked before anything is saved.
	 */
	public ValueList createValueList(String dsId,String parentNodeId,String name, String alias, String desc, ParamExprType valueListType, String valueListValue, String valueListDefine){
		ValueList conf = new ValueList();
		conf.setName(name);
		conf.setAlias(alias);
		conf.setDesc(desc);
		conf.setValueType(valueListType);
		conf.setValue(valueListValue);
		conf.setValueDefine(valueListDefine);
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
    	if (dataSource == null) {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
        }
    	ICatalogElement parentCatalog = this.catalogTreeModule.getCatalogElementById(parentNodeId);
    	this.catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
    	conf.setId("VALUELIST." + dataSource.getName()
    			+ "." + conf.getName());
    	conf.setDataSource(dataSource);
		DataAcquisitionDAOFactory.getValueListDAO().save(conf);	
		this.getCatalogTreeModule().createResourceNode(parentNodeId, conf, CatalogElementType.DAQ_VALUE_LIST_SETTING.name());
		return conf;
	}
	
	/**
	 * Name and data source stay as they are; a missing list raises VALUE_LIST_NOT_EXIST before any
	 * change.
	 */
	public void updateValueList(String id, String alias, String desc, ParamExprType valueListType, String valueListValue, String valueListDefine){
		ValueList dConfig = DataAcquisitionDAOFactory.getValueListDAO().load(id);
		if(dConfig==null) throw new QuararixException(DataAcquisitionErroCode.VALUE_LIST_NOT_EXIST);
		dConfig.setAlias(alias);
		dConfig.setDesc(desc);
		dConfig.setValueType(valueListType);
		dConfig.setValue(valueListValue);
		dConfig.setValueDefine(valueListDefine);
		DataAcquisitionDAOFactory.getValueListDAO().update(dConfig);	
		this.getCatalogTreeModule().updateCatalogElement(id, dConfig.getAlias(), dConfig.getDesc());
	}
	
	public ValueList getValueListById(String id){
		return DataAcquisitionDAOFactory.getValueListDAO().load(id);
	}
	
	/**
	 * 为取值范围校验规则查询并填充取值列表
	 * @param configObj
	 * @param parameterPanelBOId
	 */
	private void processValueListValues(JSONObject configObj, String parameterPanelBOId) {
		// Uses the session parameter panel, when one exists, to supply parameter values and output
		// parameters for SQL value lists.
		JSONArray jsonConfigs = null;
		if(configObj!=null) {
			jsonConfigs = configObj.optJSONArray("rules");
		}
		if(jsonConfigs==null || jsonConfigs.length()<=0) return;
		
		ParameterPanelBO pb = null;
		Map<String,ParamValue> outputParamValues = null;
		List<OutputParameter> outputParams = null;
		if(!StringUtil.isNullOrEmpty(parameterPanelBOId)) {
			pb = (ParameterPanelBO)this.getStateModule().getSessionAttribute(parameterPanelBOId);
			if(pb!=null && pb.getParameterPanel() != null) {
				outputParamValues = pb.getParameterPanel().getParamValues();
				outputParams = pb.getOutputParameters();
			}
		}
		
		String businessViewBOClientId = null;
		BusinessViewBOProxy businessViewBO = null;
		// Caches the result per value list id, so a list used by several columns or rules is
		// queried only once; a missing list is cached as an empty string.
		Map<String, String> valueListIdToValue = new HashMap<String, String>();
		for(int i=0; i<jsonConfigs.length(); i++) {
			JSONObject configItem = jsonConfigs.optJSONObject(i);
			JSONArray columnConfigs = configItem.optJSONArray("columnConfigs");
			if(columnConfigs!=null && columnConfigs.length()>0){
				for(int ci=0; ci<columnConfigs.length(); ci++){
					JSONObject columnConfig = columnConfigs.optJSONObject(ci);
					JSONArray checkRules = columnConfig.optJSONArray("checkRules");
					if(checkRules!=null && checkRules.length()>0){
						for(int ri=0; ri<checkRules.length(); ri++){
							JSONObject rule = checkRules.optJSONObject(ri);
							if(rule!=null && "value_list".equals(rule.optString("type"))){
								String valueListId = rule.optString("valueListId");
								if(!StringUtil.isNullOrEmpty(valueListId)){
									if(valueListIdToValue.containsKey(valueListId)) {
										rule.put("valueList", valueListIdToValue.get(valueListId));
									}else {
										ValueList valueList = DataAcquisitionDAOFactory.getValueListDAO().load(valueListId);
										if(valueList!=null){
											if(ParamExprType.SQL.equals(valueList.getValueType())){
												String sql = valueList.getValue();
												// One business view is created, on the first SQL
												// value list with non-empty SQL, using that list's
												// data source; later SQL lists reuse the same view.
												if(!StringUtil.isNullOrEmpty(sql) && StringUtil.isNullOrEmpty(businessViewBOClientId)) {
													businessViewBOClientId = createBusinessViewClientId(valueList.getDataSource().getId());
													businessViewBO = (BusinessViewBOProxy)this.getStateModule().getSessionAttribute(businessViewBOClientId);
													businessViewBO.setOutputParameters(outputParams);
												}
											}
											String value = getValueListResult(valueList,businessViewBO,outputParamValues);
											rule.put("valueList", value);
										}
										valueListIdToValue.put(valueListId, rule.optString("valueList",""));
									}
								}
							}
						}
					}
				}
			}
		}
		// The temporary business view is removed from the state module once all rules are filled.
		if(!StringUtil.isNullOrEmpty(businessViewBOClientId)) {
			this.getStateModule().removeAttribute(businessViewBOClientId);
		}
	}
	
	/**
	 * Turns a value list into one comma-separated string. For SQL lists the query is filled with
	 * parameter values through the business view, run on the list's data source, and the column
	 * named by sql_value in valueDefine is read from every row. For other lists the value is a
	 * JSON array of arrays and the first element of each inner array is taken.
	 */
	private String getValueListResult(ValueList valueList, BusinessViewBO businessViewBO, Map<String, ParamValue> paramValues) {
		StringBuffer sb =new StringBuffer();
		if(ParamExprType.SQL.equals(valueList.getValueType())){
			String sql = valueList.getValue();
			if(!StringUtil.isNullOrEmpty(sql)) {
				Expression exp = new Expression(sql,"");       
				List<String> paramIds = exp.getParameterIDsByList();		
				if(paramIds!=null && paramIds.size()>0) {
					// Parameter values are required only when the SQL actually references
					// parameters; without a panel they would be null, which is treated as an
					// expired session.
					if (paramValues == null) {
						throw new RuntimeException(StringUtil.getLanguageValue("Sessionfailedpleasereopentheimplementation"));
		            }
				}
				sql = businessViewBO.runRawSqlQuery(paramValues, sql);
				
				GridData gridData = SQLExecutor.execute(valueList.getDataSource().getId(), sql);
				if(gridData!=null) {
					
					//处理结果
					JSONObject jsonObject = new JSONObject(valueList.getValueDefine());
					String realValueName = jsonObject.getString("sql_value");
					
					int realValueIndex = -1;
					List<String> labels = gridData.getColumnLabels();
					List<String> headers = labels==null?gridData.getColumnNames():labels;
					// The sql_value name is first looked up among the column labels, or the column
					// names when there are no labels.
					for (int hi=0; hi<headers.size(); hi++) {
						if(realValueName.equalsIgnoreCase(headers.get(hi))){
							realValueIndex = hi;
							break;
						}
					}
					
					// When labels exist, the column names are searched as well and a match there
					// replaces the label match.
					if (labels != null){
		                headers = gridData.getColumnNames();
		                for (int hi=0; hi<headers.size(); hi++) {
		                    if (realValueName.equalsIgnoreCase(headers.get(hi))) {
		                        realValueIndex = hi;
		                        break;
		                    }
		                }
		            }
					
					if(realValueIndex>=0){
						for(int rowi=0; rowi<gridData.getRowsCount(); rowi++) {
							CellData cellData = gridData.get(rowi, realValueIndex);
		                    String value = "";
		                    switch (cellData.getType()) {
		                        case INTEGER:
		                        	value = String.valueOf(cellData.getIntValue());
		                        	break;
		                        case DOUBLE:
		                        	value = String.valueOf(cellData.getDoubleValue());
		                        	break;
		                        case DATETIME:
		                        	// Datetimes are written as yyyy-MM-dd HH:mm:ss text; integers
		                        	// and doubles use String.valueOf, so a double 5 becomes "5.0".
		                        	SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		                        	Date dateTime = cellData.getDateValue();
		                        	value = datetimeFormat.format(dateTime);
		                        	break;
		                        default:
		                        	value = cellData.getDisplayValue();
		                        	break;
		                    }
		                    // Empty values are skipped, so rows "a", "", "b" give "a,b"; if the
		                    // column is not found the result stays empty.
		                    if(!StringUtil.isNullOrEmpty(value)) {
		                    	if(!"".equals(sb.toString())) {
		                    		sb.append(",");
		                    	}
		                    	sb.append(value);
		                    }
		                 }
					}
				}else {
					LOG.warn("the return of executing value list '" + valueList.getId() + "' is null");
				}
			}
		}else {
			String value = valueList.getValue();
			if(!StringUtil.isNullOrEmpty(value)) {
				// Example: [["a","A"],["b","B"]] gives "a,b". Unlike the SQL branch, an empty
				// first element still adds its comma.
				JSONArray valueArrays = JSONArray.fromString(value);
				for(int vi=0; vi<valueArrays.length(); vi++) {
					JSONArray item = valueArrays.optJSONArray(vi);
					if(vi>0) {
						sb.append(",");
					}
					sb.append(item.optString(0));
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Stores a new proxy business view for the data source in the session and returns its client
	 * id, an empty string and a resource status name, which is BLANK when the RESOURCES_AUDIT
	 * setting is "true" and NULL otherwise.
	 */
	public Object[] createBusinessView(String dsId){
		BusinessViewBO bo = new BusinessViewBOProxy();   //使用代理实现的业务视图对象
        bo.setDataSourceID(dsId);
		String businessViewClientId = UUIDGenerator.generate();
		getInstance().getStateModule().setSessionAttribute(businessViewClientId, bo);
		
		ResourceStatus resStatus = ResourceStatus.NULL; 
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
        if("true".equals(value)){
        	resStatus = ResourceStatus.BLANK;
        }
        
		return new Object[]{businessViewClientId, "", resStatus.name()};
	}
	
	/**
	 * Callers must remove the returned session attribute themselves when done, as
	 * processValueListValues does.
	 */
	private String createBusinessViewClientId(String dsId){
		return (String) createBusinessView(dsId)[0];
	}
	
	/**
	 * Prepares one rule for the importer: it reduces the table id to schema and table, appends a
	 * primary-key check rule, and turns parameter-bound columns into fixed values taken from the
	 * session panel.
	 */
	private void processImportFileConfig(ImportFileConfig importFileConfig, String parameterPanelBOId){
		JSONObject configItem = importFileConfig.getConfig();
		String tableId = configItem.optString("tableName");
		List<Integer> index = new ArrayList<Integer>();
		if(!StringUtil.isNullOrEmpty(tableId)){
			// Records the position of every dot in the table id.
			for(int i = 0;i<tableId.length();i++){
				if(".".equals(tableId.substring(i, i+1))){
					index.add(i);
				}
			}
			// The schema is the text between the second-to-last and last dot. Example: "X.s1.t1"
			// has dots at 1 and 4, count is 0, schema is "s1" and tableName becomes "s1.t1"; for
			// "X.null.t1" the schema text is "null" and tableName becomes "t1".
			int count = index.size()-2;
			String schema = tableId.substring(index.get(count)+1, index.get(count+1));
			if("null".equals(schema)){
				configItem.put("tableName",tableId.substring(tableId.lastIndexOf(".")+1));
			}else{
				configItem.put("tableName",tableId.substring((index.get(count)+1)));
			}
		}
		// Added to the rule's own row check rules, creating that array when it is absent.
		JSONObject primaryRule = getPrimaryCheckRule(importFileConfig);	
		if(primaryRule!=null) {
			JSONArray rowChecks = configItem.optJSONArray("checkRules");
			if(rowChecks==null){
				rowChecks = new JSONArray();
				configItem.put("checkRules", rowChecks);
			}
			rowChecks.put(primaryRule);
		}
		
		if(!StringUtil.isNullOrEmpty(parameterPanelBOId)) {
			ParameterPanelBO pb = (ParameterPanelBO) getStateModule().getSessionAttribute(parameterPanelBOId);
			if(pb!=null && pb.getAllParams()!=null && pb.getAllParams().size()>0){
				if(configItem!=null) {
					JSONArray columnConfigs = configItem.optJSONArray("columnConfigs");
					if(columnConfigs!=null && columnConfigs.length()>0){
						for(int ci=0; ci<columnConfigs.length(); ci++){
							JSONObject columnConfig = columnConfigs.optJSONObject(ci);
							String bindingType = columnConfig.optString("bindingType");
							if("BindingParam".equals(bindingType)) {
								String paramId = columnConfig.optString("paramId");
								if(!StringUtil.isNullOrEmpty(paramId)) {
									// A bound parameter missing from the panel stops the import
									// with an error naming the parameter.
									ReportParameterBO p = pb.getParamById(paramId);
									if(p==null){
										throw new RuntimeException(columnConfig.optString("paramName") + "," + StringUtil.getLanguageValue("Doesnotexist"));
									}
									String v = p.getValue();
									columnConfig.put("fixedValue", v);
									// The column is rebound as a fixed value, so the importer
									// writes the panel value into every row.
									columnConfig.put("bindingType", "BindingFixedValue");
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Example: columns with fieldName id and code both flagged isPrimaryKey give
	 * {"type":"primary","fieldName":"id,code"}; with no flagged column the result is null and no
	 * rule is added.
	 */
	private JSONObject getPrimaryCheckRule(ImportFileConfig importFileConfig) {
		JSONObject configItem = importFileConfig.getConfig();	
		List<String> columnNames = new ArrayList<String>();
		if(configItem!=null) {
			JSONArray columnConfigs = configItem.optJSONArray("columnConfigs");
			if(columnConfigs!=null && columnConfigs.length()>0){
				for(int ci=0; ci<columnConfigs.length(); ci++){
					JSONObject columnConfig = columnConfigs.optJSONObject(ci);
					boolean isPrimaryKey = columnConfig.optBoolean("isPrimaryKey");
					if(isPrimaryKey){
						columnNames.add(columnConfig.optString("fieldName"));
					}
				}
			}
		}
		if(columnNames.size()>0){
			String fieldNames = "";
			int fi = 0;
			for(String column: columnNames){
				if(fi>0){
					fieldNames += ",";
				}
				fieldNames += column;
				fi++;
			}
			JSONObject primaryRule = new JSONObject();
			primaryRule.put("type", "primary");
			primaryRule.put("fieldName", fieldNames);
			return primaryRule;
		}
		return null;
	}
	
	/**
	 * The session entry must be an uploaded FileItem; its content, file name and size are stored
	 * on the config. Anything else, including a blank id or an expired entry, clears the template.
	 */
	private void updateTemplate(ImportConfig conf, String templateClientId){
		boolean notSetted = true;
		if(!StringUtil.isNullOrEmpty(templateClientId)){
			Object obj = this.getStateModule().getSessionAttribute(templateClientId);
			if(obj instanceof FileItem){
				FileItem excelFile = (FileItem)obj;
				String fileName = excelFile.getName();
                // Backslashes are turned into slashes so the base name can be cut from either kind
                // of path, e.g. "C:\t\a.xlsx" gives "a.xlsx".
                fileName = fileName.replaceAll("\\\\", "/");
        		fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
				conf.setTemplate(excelFile.get(), fileName, excelFile.getSize());
				notSetted = false;
			}
		}
		if(notSetted) {
			conf.setTemplateConfig(null);
		}
	}
	
	/**
	 * The session template is removed even when the config does not exist, in which case null is
	 * returned.
	 */
	public ImportConfig deleteTemplate(String id, String templateClientId){
		ImportConfig conf = this.getImportConfig(id);
		if(conf!=null) {
			conf.setTemplateConfig(null);
			DataAcquisitionDAOFactory.getImportConfigDAO().update(conf);	
		}
		if(!StringUtil.isNullOrEmpty(templateClientId)) {
			this.getStateModule().removeSessionAttribute(templateClientId);
		}
		return conf;
	}
	
	/**
	 * Always returns true, whether or not anything was removed.
	 */
	public boolean deleteTemplateOnly(String templateClientId){
		if(!StringUtil.isNullOrEmpty(templateClientId)) {
			this.getStateModule().removeSessionAttribute(templateClientId);		
		}
		return true;
	}
	
	/**
	 * Rebuilds the import template with the failed rows of one run written back into their sheets,
	 * plus a reason column. Sheets of rules with no errors are removed from the workbook. The
	 * importTime text must use the same yyyy-MM-dd HH:mm:ss pattern that executeImport returned.
	 */
	public Workbook getExcelImportErrorData(String configId, String importTime) throws Exception{
		List<ImportLog> erros = DataAcquisitionDAOFactory.getImportLogDAO().getErrosByConfigIdAndImportTime(configId, importTimeSdf.get().parse(importTime));
		if(erros==null || erros.size()==0){
			throw new RuntimeException(StringUtil.getLanguageValue("Abnormaldataisempty") + "!" + StringUtil.getLanguageValue("Template") + "Id:" + configId);
		}
		
		// Sheet names are lower-cased on both sides so that logs and rules match regardless of
		// case.
		Map<String, List<ImportLog>> sheetToErrosMap = new HashMap<String, List<ImportLog>> ();
		for(ImportLog erro: erros) {
			String sheetName = erro.getSheetName().toLowerCase();
			if(!sheetToErrosMap.containsKey(sheetName)) {
				sheetToErrosMap.put(sheetName, new ArrayList<ImportLog>());
			}
			sheetToErrosMap.get(sheetName).add(erro);		
		}
		
		ImportConfig importConfig = this.getImportConfig(configId);
		if(importConfig==null) {
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Templateinformationnotfoundforexception") + ":" + configId);
		}
				
		String jsonConfigsStr = importConfig.getConfig();
		if(StringUtil.isNullOrEmpty(jsonConfigsStr)) {
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Theruleinthetemplateisblank") + ":" + importConfig.getAlias());
		}
		JSONArray jsonConfigs = null;
		JSONObject configObj = JSONObject.fromString(jsonConfigsStr);
		if(configObj!=null) {
			jsonConfigs = configObj.optJSONArray("rules");
		}
		if(jsonConfigs==null || jsonConfigs.length()==0) {
			throw new RuntimeException(StringUtil.getLanguageValue("Theruleinthetemplateisblank") + ":" + importConfig.getAlias());
		}
		
		// Falls back to an empty workbook when the config has no usable template.
		Workbook workbook = getTemplateWorkbook(importConfig);
		
		for(int i=0; i<jsonConfigs.length(); i++) {
			JSONObject jsonConfig = jsonConfigs.optJSONObject(i);
			if(jsonConfig!=null) {
				String sheetName = jsonConfig.optString("sheetName", "").toLowerCase();
				if(!sheetToErrosMap.containsKey(sheetName)) {
					int sheetIndex = workbook.getSheetIndex(sheetName);
					if(sheetIndex>=0) {
						workbook.removeSheetAt(sheetIndex);
					}
				}else {
					List<ImportLog> curSheetErros = sheetToErrosMap.get(sheetName);
					writeErrorsToSheet(curSheetErros, workbook, jsonConfig, importConfig);
				}
			}
		}
		return workbook;
	}
	
	/**
	 * configs must have more than two entries, with the file bytes first and the file name second;
	 * the extension picks the format, .xlsx for XSSF and .xls for HSSF. A blank name is treated as
	 * "<alias>.xls", and any other extension or read failure leaves an empty new XSSFWorkbook.
	 */
	private Workbook getTemplateWorkbook(ImportConfig importConfig) {
		if(importConfig==null) return null;
		Workbook workbook = null;
		Object[] configs = importConfig.getTemplate();
        if(configs != null && configs.length>2) {
        	byte[] content = (byte[])configs[0];
        	if(content!=null && content.length>0) {
        		String name = (String)configs[1];
        		if(StringUtil.isNullOrEmpty(name)) {
        			name = importConfig.getAlias() + ".xls";
        		}
        		InputStream excelTemplateStream = new ByteArrayInputStream(content);
        		if(excelTemplateStream != null){
        			if(name.toLowerCase().endsWith(".xlsx")){
        				try {
							workbook = new XSSFWorkbook(excelTemplateStream);
						} catch (IOException e) {
							LOG.error("new XSSFWorkbook " + StringUtil.getLanguageValue("Failed") + "!", e);
						}
        			}else if(name.toLowerCase().endsWith(".xls")){
        				try {
							workbook = new HSSFWorkbook(excelTemplateStream);
						} catch (IOException e) {
							LOG.error("new HSSFWorkbook " + StringUtil.getLanguageValue("Failed") + "!", e);
						}
        			}
        		}
        	}
        }
        if(workbook==null) {
        	workbook = new XSSFWorkbook();
        }
        return workbook;
	}
	
	/**
	 * Writes each failed row from startRow downward, overwriting cells in place, and puts the
	 * joined error messages into an extra column. Columns are found either by header text
	 * (rowAsExcelColumn) or by configured Excel column letters.
	 */
	private void writeErrorsToSheet(List<ImportLog> curSheetErros, Workbook workbook, 
			JSONObject jsonConfig, ImportConfig importConfig) {	
		String sheetName =  jsonConfig.optString("sheetName");
		Sheet sheet = workbook.getSheet(sheetName);
		if(sheet==null) {
			sheet = workbook.createSheet(sheetName);
		}
		// rowNum is 1-based, so the default 2 means zero-based row 1. colNameRowNum defaults to
		// that zero-based value and is then reduced again, so with the default the header row is
		// row 0, the row just above the data.
		int startRow = jsonConfig.optJSONObject("startRowConfig").optInt("rowNum", 2) - 1;
		boolean rowAsExcelColumn = jsonConfig.optBoolean("rowAsExcelColumn",false);
		int colNameRow = jsonConfig.optInt("colNameRowNum", startRow) - 1;
		
		int lastRowIndex = sheet.getLastRowNum(); 
		if(colNameRow > lastRowIndex){
			throw new RuntimeException(StringUtil.getLanguageValue("ExceltemplatefilenamewheretherowindexexceededtheexistingExceldata") + ",sheetName:" + sheetName);
		}
		List<Integer> colIndexs = null;
		List<ValueType> colTypes = null;
		int excepMessageIndex = -1;
		// The first error row's stored content gives the column list used to match header names.
		JSONObject firstRowData = JSONObject.fromString(curSheetErros.get(0).getRowContent());
		JSONArray columnConfigs =  jsonConfig.optJSONArray("columnConfigs");
		
		//找到标题行才知道真实的ExceptionMessage的列索引
		if(rowAsExcelColumn && colNameRow>=0){
			//找到标题行
			Row nameRow = sheet.getRow(colNameRow);
			short minColIx = nameRow.getFirstCellNum();
			short maxColIx = nameRow.getLastCellNum();
			List<String> columnNames = new ArrayList<String>();
			for(short colIx=minColIx; colIx<maxColIx; colIx++) { 		//遍历该行的所有列
				Cell cell = nameRow.getCell(colIx);					//取得当前的Cell
				String cValue = cell.getStringCellValue();
				columnNames.add(cValue);
			}
			
			JSONArray columns = firstRowData.optJSONArray("columns");
			
			// colIndexs and colTypes are parallel to the stored columns, with -1 for a column that
			// has no header, and cellDatas is later read by the same position.
			colIndexs = this.getExcelColumnIndex(columnNames, columns);
			colTypes = this.getExcelColumnType(columns, columnConfigs);
			excepMessageIndex = columnNames.size();
			String messName = StringUtil.getLanguageValue("Reason");
			// The reason column goes just after the last header cell, and its index is added to
			// colIndexs so the loop below fills it.
			nameRow.createCell(columnNames.size()).setCellValue(messName);
			columns.put(new JSONObject("{alias:\"" + messName + "\"}"));
			colIndexs.add(excepMessageIndex);
			columnNames.add(messName);
		}else{
			colIndexs = new ArrayList<Integer>();
			colTypes = new ArrayList<ValueType>();
			int maxIndex = 0;
			
			for(int j=0; j<columnConfigs.length(); j++) {
				JSONObject colConfig = columnConfigs.optJSONObject(j);
				String bindType = colConfig.optString("bindingType");
				if(StringUtil.isNullOrEmpty(bindType) || "BindingColumn".equalsIgnoreCase(bindType)){
					String colName = colConfig.optString("excelColumn");
					// Columns are placed by letter, e.g. A and C give maxIndex 2, colIndexs
					// [0,1,2] and the reason column at index 3; each type is stored at its column
					// index, with STRING filling any gap.
					int index = DAQUtil.getExcelColNum(colName);
					if(index<0) {
						throw new RuntimeException("excel " + StringUtil.getLanguageValue("Templaterules") + ":" + jsonConfig.optString("ruleName") + ","
								+ StringUtil.getLanguageValue("Specifiedexcelcolumn") + ":" + colName + StringUtil.getLanguageValue("Doesnotexist") + "!");
					}
					DAQUtil.insertElementToList(index, ValueType.valueOf(colConfig.optString("type")), colTypes, ValueType.STRING);
					if(index>maxIndex) {
						maxIndex = index;
					}
				}
			}
			for(int i=0; i<=maxIndex; i++) {
				colIndexs.add(i);
			}
			excepMessageIndex = colIndexs.size();
			colIndexs.add(excepMessageIndex);
		}
		
		//有在指定单元格中写入内容的列配置
		List<JSONObject> bindCellColumns = new ArrayList<JSONObject>();
		for(int j=0; j<columnConfigs.length(); j++) {
			JSONObject colConfig = columnConfigs.optJSONObject(j);
			String bindType = colConfig.optString("bindingType");
			if("BindingCell".equals(bindType)) {
				bindCellColumns.add(colConfig);
			}
		}
				
		DataFormat format = workbook.createDataFormat();
		List<CellStyle> styles = new ArrayList<CellStyle>();
		Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();
		int nextRow = startRow;
		for(ImportLog erro: curSheetErros){
			Row row = sheet.getRow(nextRow);
			if(row==null) {
				row = sheet.createRow(nextRow);
			}else {
				// Only the first data row's existing cell styles are captured, one per column
				// index, to be cloned for every written row.
				if(nextRow == startRow){
					short minColIx = row.getFirstCellNum();
					short maxColIx = row.getLastCellNum();
					for(short colIx=minColIx; colIx<maxColIx; colIx++) { 		//遍历该行的所有列
						Cell cell = row.getCell(colIx);					//取得当前的Cell
						if(cell!=null){
							CellStyle style = cell.getCellStyle();
							DAQUtil.insertElementToList(colIx, style, styles, null);
						}else{
							styles.add(null);
						}
					}
				}
			}
			
			String rowContent = erro.getRowContent();
			JSONObject rowData = JSONObject.fromString(rowContent);
			JSONArray cellDatas = rowData.optJSONArray("cellDatas");
			int len = colIndexs.size();
			
			for(int ci=0; ci<len; ci++) {
				ValueType vtype = ValueType.STRING;
				if(colTypes.size()>ci) {
					vtype = colTypes.get(ci);
				}
				int colNum = colIndexs.get(ci);
				if(colNum>=0) {
					Cell cell = row.getCell(colNum);
					if(cell==null) {
						cell = row.createCell(colNum);
					}
					
					// cellDatas is read by position ci, which must line up with colIndexs; a
					// missing entry gives null and leaves the cell empty.
					String cellValue = cellDatas.optString(ci, null);
					if(excepMessageIndex==colNum) {
						String erroInfo = erro.getErroInfo();
						if(!StringUtil.isNullOrEmpty(erroInfo)) {
							try{
								// Error info stored as a JSON array of objects is reduced to their
								// messages, each ending in ";", e.g. "Empty;Too long;". If parsing
								// fails, the raw text is written instead.
								JSONArray errJsonA = JSONArray.fromString(erroInfo);
								String newErroInfo = "";
								if(errJsonA!=null && errJsonA.length()>0) {
									int elen = errJsonA.length();
									for(int ei=0; ei<elen; ei++) {
										JSONObject errJson = errJsonA.optJSONObject(ei);
										if(errJson!=null) {
											newErroInfo += errJson.optString("message") + ";";
										}
									}
									erroInfo = newErroInfo;
								}
							}catch(Exception ex){
								LOG.error(StringUtil.getLanguageValue("Whentheabnormaldataisexportedtheerrorcausestheabnormaldata"), ex);
							}
						}
						cellValue = erroInfo;
						
					}
					setExcelCellValue(cellValue, vtype, styles, cellStyles, cell, workbook, format);
				}					
			}
			
			nextRow++;
		}
		
		//处理在指定单元格中插入数据
		if(bindCellColumns.size()>0) {
			for(JSONObject colConfig: bindCellColumns) {
				// excelRow is 1-based; a missing or zero row skips the column.
				int rowIndex = colConfig.optInt("excelRow", -1)-1;
				if(rowIndex<0){
					continue;
				}
				String fieldName = colConfig.optString("fieldName");
				String columnName = colConfig.optString("excelColumn", null);
				ValueType valueType = ValueType.valueOf(colConfig.optString("type"));
				int colIndex = DAQUtil.getExcelColNum(columnName);
				if(colIndex>=0) {
					Row row = sheet.getRow(rowIndex);
					if(row==null) row = sheet.createRow(rowIndex);
					Cell cell = row.getCell(colIndex);
					if(cell==null) {
						cell = row.createCell(colIndex);
					}
					
					// The fixed value is read from the rule snapshot stored on the first log of
					// this sheet; if that snapshot is missing the whole method returns, leaving
					// later bound cells unwritten.
					String curSheetConfigStr = curSheetErros.get(0).getImportConfig();
					if(StringUtil.isNullOrEmpty(curSheetConfigStr)) return;
					JSONObject curSheetConfig = JSONObject.fromString(curSheetConfigStr);
					if(curSheetConfig==null) return;
					JSONArray curSheetColumnConfigs = curSheetConfig.optJSONArray("columnConfigs");
					String cellValue = null;
					if(curSheetColumnConfigs.length()>0) {
						for(int cci=0; cci<curSheetColumnConfigs.length(); cci++) {
							JSONObject curColConfig = curSheetColumnConfigs.optJSONObject(cci);
							// If several column configs share the field name, the last one's
							// fixedValue is used.
							if(fieldName.equals(curColConfig.optString("fieldName"))) {
								cellValue = curColConfig.optString("fixedValue");
							}
						}
					}
					setExcelCellValue(cellValue, valueType, styles, cellStyles, cell, workbook, format);
				}				
			}
		}
	}
	
	/**
	 * Example: header names ["Id","*Name"] and aliases ["Name","Age"] give [1,-1], since a leading
	 * "*" on either side still counts as a match.
	 */
	private List<Integer> getExcelColumnIndex(List<String> columnNames, JSONArray columns){
		List<Integer> colIndexs = new ArrayList<Integer>();
		int len = columns.length();
		for(int i=0; i<len; i++) {
			JSONObject col = columns.optJSONObject(i);
			String colName = col.optString("alias");
			boolean matched = false;
			int clen = columnNames.size();
			for(int j=0; j<clen; j++) {
				String colName1 = columnNames.get(j);
				if(colName!=null && (colName.equals(colName1) || colName.equals("*" + colName1) || ("*"+colName).equals(colName1))) {
					matched = true;
					colIndexs.add(j);
					break;
				}
			}
			if(!matched) {
				colIndexs.add(-1);
			}
		}
		
		return colIndexs;
	}
	
	/**
	 * Types come from the column config whose excelColumn equals the alias, optionally with a "*"
	 * before the config's name; an unmatched column or a blank alias gives STRING.
	 */
	private List<ValueType> getExcelColumnType(JSONArray columns, JSONArray columnConfigs){
		List<ValueType> valueTypes = new ArrayList<ValueType>();
		int len = columns.length();
		for(int i=0; i<len; i++) {
			JSONObject col = columns.optJSONObject(i);
			String colName = col.optString("alias");
			boolean matched = false;
			for(int j=0; j<columnConfigs.length(); j++) {
				JSONObject colConfig = columnConfigs.optJSONObject(j);
				String colName1 = colConfig.optString("excelColumn");
				if(!StringUtil.isNullOrEmpty(colName) && (colName1.equals(colName) || ("*"+colName1).equals(colName))) {
					matched = true;
					valueTypes.add(ValueType.valueOf(colConfig.optString("type")));
					break;
				}
			}
			if(!matched) {
				valueTypes.add(ValueType.STRING);
			}
		}
		
		return valueTypes;
	}
	
	// One style is made for each column and value type and kept in cellStyles for the other cells
	private void setExcelCellValue(String cellValue, ValueType vType, List<CellStyle> styles, Map<String, CellStyle> cellStyles, Cell cell,  Workbook workbook, DataFormat format){
		// The key combines the column index and value type, e.g. "3:DATE".
		int colNum = cell.getColumnIndex();
		String styleKey = colNum + ":" + vType;
		CellStyle cellStyle = cellStyles.get(styleKey);
		// A template style for the column is cloned rather than shared, so changing the date
		// format does not alter the template's own style.
		if(cellStyle==null && styles.size()>colNum && styles.get(colNum)!=null) {
			cellStyle = workbook.createCellStyle();
			cellStyle.cloneStyleFrom(styles.get(colNum));
		}
		if(cellStyle==null){
			cellStyle = workbook.createCellStyle();
		}
		
		switch (vType) {
        case DATE:
        case DATETIME:
       	 	cellStyle.setDataFormat(format.getFormat("yyyy-m-d HH:mm:ss"));
       	 	
            break;
        default:
            break;
		}
		cellStyles.put(styleKey, cellStyle);
		cell.setCellStyle(cellStyle);
		
		// The style is applied even when the value is empty or the text "null", but no value is
		// written.
		if("null".equals(cellValue) || StringUtil.isNullOrEmpty(cellValue)){
			return;
		}else{
			switch (vType) {
	        case DATE:
	        case DATETIME:
	       	 	 double day;
	       	 	 try {
	       	 		// Date values arrive as Excel serial day numbers, e.g. "45000.5", where the
	       	 		// fraction is the time of day; text that is not a number is written as plain
	       	 		// text and the parse error is logged.
	       	 		day = Double.parseDouble(cellValue);
	       	 		cell.setCellValue(DateUtil.getJavaDate(day));
				} catch (Exception e) {
					cell.setCellValue(cellValue);
					LOG.error("Double.parseDouble(" + cellValue + ")erro", e);	
				}
	            break;
	        default:
	            cell.setCellValue(cellValue);
	            break;
			}
        	 
		}
	}
	
	/**
	 * Lists import runs that logged errors between startTime and endTime, both in yyyy-MM-dd HH:mm
	 * format, newest first, optionally for one config. Each item gives the config id, its alias or
	 * name, file type, import time in the second-precise import format and the number of error
	 * rows. A bad time string is wrapped in a RuntimeException.
	 */
	public List<JSONObject> getErrorDataList(String configId, String startTime, String endTime){
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT t2.c_id, t2.c_name,t2.c_alias, t2.c_filetype, t1.c_importtime, COUNT(t1.c_id) AS cnt FROM t_daq_import_log t1, t_daq_import_config t2");
		sb.append(" WHERE ");
		if(!StringUtil.isNullOrEmpty(configId)) {
			sb.append(" t2.c_id = ? AND ");
		}
		// The optional config filter adds one placeholder at the front, so the argument arrays
		// below differ by configId.
		sb.append(" t1.c_configid = t2.c_id AND c_importtime >= ? AND c_importtime<= ?");
		sb.append(" GROUP BY t2.c_id, t2.c_name, t2.c_alias, t2.c_filetype, t1.c_importtime");
		sb.append(" ORDER BY t1.c_importtime desc");
		String repoDsId = "DS.SYSTEM\u77e5\u8bc6\u5e93";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date startDate = formatter.parse(startTime);
			Date endDate  = formatter.parse(endTime);
			GridData gridData = null;
			if(!StringUtil.isNullOrEmpty(configId)){
				gridData = SQLExecutor.executePrepareStatement(repoDsId, sb.toString(), new Object[]{configId, startDate, endDate});
			}else{
				gridData = SQLExecutor.executePrepareStatement(repoDsId, sb.toString(), new Object[]{startDate, endDate});
			}
			
			List<JSONObject> erros = new ArrayList<JSONObject>();
			if(gridData!=null && gridData.getRowsCount()>0) {
				int len = gridData.getRowsCount();
				for(int i=0; i<len; i++) {
					// Columns are read by position in SELECT order: id, name, alias, file type,
					// import time, count.
					List<CellData> row = (List<CellData>) gridData.getData().get(i);
					JSONObject item = new JSONObject();
					item.put("configId", row.get(0).getDisplayValue());
					String name = row.get(1).getDisplayValue();
					String alias = row.get(2).getDisplayValue();
					if(StringUtil.isNullOrEmpty(alias)){
						alias = name;
					}
					item.put("configName",alias);
					item.put("configType", row.get(3).getDisplayValue());
					item.put("importTime", importTimeSdf.get().format(row.get(4).getDateValue()));
					item.put("count", row.get(5).getIntValue());
					erros.add(item);
				}
			}
			return erros;
		} catch (ParseException e) {
			LOG.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}	
	}

	/**
	 * Returns the number of deleted log rows as text after committing; a bad time string returns
	 * the parse message instead of throwing.
	 */
	public String deleteImportErrorLog(String configId, String startTime, String endTime){
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate = formatter.parse(startTime);
			Date endDate  = formatter.parse(endTime);
			int sum = DataAcquisitionDAOFactory.getImportLogDAO().deleteBetween(configId, startDate, endDate);
			getDaoModule().doCommit();
			return sum + "";
		} catch (ParseException e) {
			return e.getMessage();
		}
	}
	
	/**
	 * The log DAO's clear result is returned as text.
	 */
	public String clearImportErrorLog() {
		return String.valueOf(DataAcquisitionDAOFactory.getImportLogDAO().clear());
	}
	
	/**
	 * The whole testValue must match, e.g. "\d+" matches "12" but not "12a"; an invalid pattern
	 * throws PatternSyntaxException.
	 */
	public boolean testRegex(String regex, String testValue){
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(testValue);
		return matcher.matches();
	}
	
	/**
	 * 根据智能表格模板ID取到所有关联该模板的ImportConfig配置
	 * 
	 * @param reportId
	 * @return
	 */
	public List<ImportConfig> getImportConfigBySpreadsheetId(String reportId) {
		// The DAO result is filtered again by exact ssReportId and by REF access on each config,
		// so configs the user cannot reference are left out.
		List<ImportConfig> configIds = new ArrayList<ImportConfig>();
		List<ImportConfig> configs = DataAcquisitionDAOFactory.getImportConfigDAO().findBySSReportId(reportId);
		for(ImportConfig conf : configs){
			String ssreportId = conf.getSsReportId();
			if(StringUtil.equals(ssreportId, reportId) 
						&& catalogTreeModule.isCatalogElementAccessible(conf.getId(), PurviewType.REF.getName())){
				configIds.add(conf);
			}
		}
		return configIds;
	}

}
