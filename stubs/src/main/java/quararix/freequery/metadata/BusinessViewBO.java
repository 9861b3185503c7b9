// Stand-in for the host platform: a business view on a data source, kept in the session.
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.Map;

import quararix.freequery.expression.ParamValue;

public class BusinessViewBO implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dataSourceID;

	public void setDataSourceID(String dataSourceID) {
		this.dataSourceID = dataSourceID;
	}

	public String runRawSqlQuery(Map<String, ParamValue> paramValues, String expText) {
		RawSqlQuery query = new RawSqlQuery(this);
		query.setExpressionText(expText);
		query.getExpression().setParametersValue(paramValues);
		return query.getSQLPart().getSqlStr();
	}
}
