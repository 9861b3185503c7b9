/*
 * Turns an expression text into the SQL string of a raw query built for this business view. Before
 * that, it copies each value supplied for an output parameter onto every child parameter id of
 * that output parameter. Values are applied only after setOutputParameters has supplied the
 * parameter list; with the default empty list, no parameter gets a value.
 */
package quararix.daq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.metadata.RawSqlQuery;
import quararix.util.StringUtil;

/**
 * BusinessView代理对象，按输出参数的取值执行原始SQL查询
 * 
 */
public class BusinessViewBOProxy extends BusinessViewBO {
	private static final long serialVersionUID = 1L;

	/**
	 * Output parameters whose children receive values. setOutputParameters replaces the whole
	 * list.
	 */
	private List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();

	@Override
	public String runRawSqlQuery(Map<String, ParamValue> outputParamValues, String expText) {
		if(StringUtil.isNullOrEmpty(expText)) {
			return null;
		}
		
		RawSqlQuery tmpTextQuery = new RawSqlQuery(this);
		tmpTextQuery.setExpressionText(expText);
		Map<String, ParamValue> paramValues = new LinkedHashMap<String, ParamValue>();
		
		if(outputParamValues != null && outputParamValues.size() > 0) {
			//把openPenal设置的参数值赋给指定的参数
			for(OutputParameter tmp : outputParameters) {
				// A value missing from the map becomes null for all of that parameter's children.
				// If two output parameters share a child id, the later one in the list wins,
				// because put overwrites.
				ParamValue tmpValue = outputParamValues.get(tmp.getId());
				for(String tmpId : tmp.getChildren()) {
					paramValues.put(tmpId, tmpValue);	
				}
			}
			
		}
		
		// The map is applied even when it is empty, so a call without values still replaces the
		// expression's parameter values with an empty map.
		tmpTextQuery.getExpression().setParametersValue(paramValues);

		return tmpTextQuery.getSQLPart().getSqlStr();
	}

	public void setOutputParameters(List<OutputParameter> parameters) {
		this.outputParameters = parameters;
	}

}
