/*
 * Reports which other resources a data-acquisition catalog element refers to, for the metadata
 * reference framework. accept admits five CatalogElementType constants. getResource loads the
 * value list or import config behind an accepted element. It collects ids from that object's
 * fields and JSON configuration, and for SQL value lists it also parses the SQL text through
 * getIdsFromText. Everything is returned as a RefResource together with the element's full catalog
 * path. The folder-like types are accepted but add no ids, and the affected-id list is always
 * returned empty.
 */
package quararix.daq;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.daq.repository.DataAcquisitionDAOFactory;
import quararix.daq.repository.ImportConfig;
import quararix.daq.repository.ValueList;
import quararix.daq.util.CatalogElementType;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.expression.NodeData;
import quararix.macro.IResourcePack;
import quararix.metadata.IReference;
import quararix.metadata.assist.RefResource;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class DataAcquisitionReference implements IReference {
	@SuppressWarnings("unused")
	private List<? extends IResourcePack> resourcePacks = null;

	@Override
	public boolean accept(String type) {
		CatalogElementType elementType = null;
		try {
			// valueOf throws IllegalArgumentException for any name outside the enum; that case is
			// caught below and answered with false.
			elementType = CatalogElementType.valueOf(type);
			// Only these five constants return true; any other enum value falls out of the switch
			// to the final false.
			switch(elementType) {
			case DAQ:
			case DAQ_VALUE_LIST_SETTINGS:
			case DAQ_VALUE_LIST_SETTING:
			case DAQ_IMPORTCONFIG:
			case DAQ_IMPORTCONFIGS:
				return true;
			}
		} catch(IllegalArgumentException e) {
			return false;
		}
		return false;
	}

	@Override
	public RefResource getResource(ICatalogElement catalog) {
		// Running accept first means the valueOf call below cannot fail on an unknown type name.
		if(catalog == null || !accept(catalog.getType()))
			return null;
		
		ICatalogTreeModule treeModule = DataAcquisitionModule.getInstance().getCatalogTreeModule();
		CatalogElementType elementType = CatalogElementType.valueOf(catalog.getType());
		String id = catalog.getId();
		// The path is resolved for every accepted type, including those that contribute no ids.
		String path = treeModule.getCatalogElementFullPath(id);
		List<String> refIdList = new ArrayList<String>();
		List<String> affIdList = new ArrayList<String>();
		// Stays null unless the element is an SQL value list; it is both returned in the
		// RefResource and scanned for ids at the end.
		String content = null;
		switch(elementType) {
		case DAQ_VALUE_LIST_SETTING: {
			ValueList valueList = DataAcquisitionDAOFactory.getValueListDAO().load(id);
			if(valueList == null)
				break;
			// The data source id is recorded for every value list, whatever its value type.
			String dsId = valueList.getDataSource().getId();
			refIdList.add(dsId);
			if("SQL".equals(valueList.getValueType().name())) {
				content = valueList.getValue();
			}
			break;
		}
		case DAQ_IMPORTCONFIG: {
			ImportConfig importConfig = DataAcquisitionDAOFactory.getImportConfigDAO().load(id);
			if(importConfig == null)
				break;
			
			//对于扩展信息的处理
			String extendInfos = importConfig.getExtendInfos();
			if (!StringUtil.isNullOrEmpty(extendInfos)) {
				JSONObject extendJSON = JSONObject.fromString(extendInfos);
				// A report template counts only when templateType is SSREPORTTEMPLATE and the
				// ssreportId key is present.
				if ("SSREPORTTEMPLATE".equals(extendJSON.optString("templateType"))&&extendJSON.has("ssreportId")) {
					String ssreportId = extendJSON.optString("ssreportId");
					refIdList.add(ssreportId);
				}
			}
			
			//对于导入规则配置的处理
			String config = importConfig.getConfig();
			if (!StringUtil.isNullOrEmpty(config)) {
				JSONObject conf = JSONObject.fromString(config);
				// optJSONArray gives null when rules is absent or not an array, so such a config
				// adds nothing.
				JSONArray rules = conf.optJSONArray("rules");
				if (rules != null) {
					// Each rule may add a data source id, a table name, binding parameter ids and
					// value-list ids from check rules, skipping empty strings. Duplicates are
					// kept, so two rules on one data source add its id twice.
					for (int i=0;i<rules.length();i++) {
						JSONObject rule = rules.getJSONObject(i);
						String key = "dataSourceId";
						if (rule.has(key)) {
							String dsId = rule.getString(key);
							if(!StringUtil.isNullOrEmpty(dsId))
								refIdList.add(dsId);
						}
						key = "tableName";
						if (rule.has(key)) {
							String tableId = rule.getString(key);
							if (!StringUtil.isNullOrEmpty(tableId)) {
								refIdList.add(tableId);
							}
						}
						//字段映射
						key = "columnConfigs";
						if (rule.has(key)) {
							JSONArray colConfs = rule.getJSONArray(key);
							for (int j=0;j<colConfs.length();j++) {
								JSONObject colConf = colConfs.getJSONObject(j);
								//映射值为绑定参数
								if ("BindingParam".equals(colConf.optString("bindingType"))) {
									// The null default makes an absent paramId come back as null,
									// which the check below rejects.
									String paramId = colConf.optString("paramId",null);
									if (!StringUtil.isNullOrEmpty(paramId)) {
										refIdList.add(paramId);
									}
								}
								//校验规则
								key = "checkRules";
								if (colConf.has(key)) {
									JSONArray checkRules = colConf.getJSONArray(key);
									for (int k=0;k<checkRules.length();k++) {
										JSONObject checkRule = checkRules.getJSONObject(k);
										if ("value_list".equals(checkRule.optString("type"))) {
											String vlId = checkRule.optString("valueListId",null);
											if (!StringUtil.isNullOrEmpty(vlId)) {
												refIdList.add(vlId);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			break;
		}
		case DAQ: {
			break;
		}
		case DAQ_VALUE_LIST_SETTINGS: {
			break;
		}
		case DAQ_IMPORTCONFIGS: {
			break;
		}
		}
		//解析content中引用的资源ID
		if(content != null) {
			// Ids found in the SQL are appended after the value list's data source id.
			List<String> ids = getIdsFromText(content);
			refIdList.addAll(ids);
		}
		return new RefResource(refIdList, affIdList, content, path);
	}
	
	/**
	 * The expression parser is tried first: a node with an id contributes that id, and a FUNCTION
	 * node without one contributes func_ plus its trimmed name. If parsing throws
	 * QuararixException, regexes scan the raw text instead. For example, ^T_abc^ yields abc and
	 * ^F_sum(x)^ yields func_sum.
	 */
	private List<String> getIdsFromText(String text) {
		List<String> result = new ArrayList<String>();
		if(text == null)
			return result;
		try {
			ArrayList<NodeData> datas = ExpressionService.getInstance().getExprNodeSequence(text);
			if(datas == null)
				return result;
			for(NodeData data: datas) {
				// An id takes precedence; continue skips the function-name check for that node.
				if(data.getId() != null) {
					result.add(data.getId());
					continue;
				}
				String dataName = data.getName();
				if(dataName != null && "FUNCTION".equals(data.getType())) {
					result.add("func_" + dataName.trim());
				}
			}
		} catch(QuararixException ex) {//如果表达式解析错误，使用原有的方式进行解析
			// The lazy group stops at the first closing caret, so ^T_a^^C_b^ yields a and then b.
			Matcher matcher = Pattern.compile("\\^[TCPSAI]_([\\S^]+?)\\^").matcher(text);
			while(matcher.find()) { //^[TCPSAI]_...^
				result.add(matcher.group(1));
			}
			//^F_functionName(...)^
			matcher = Pattern.compile("\\^F_([\\S]+?)\\s*\\(").matcher(text);
			while(matcher.find()) {
				result.add("func_" + matcher.group(1));
			}
		}
		return result;
	}

	public void resetObjectCache() {
		resourcePacks = null;
	}

}
