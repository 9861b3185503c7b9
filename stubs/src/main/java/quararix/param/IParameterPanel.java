// Stand-in for the host platform: a parameter panel: the parameters shown and their current values.
package quararix.param;

import java.util.Map;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.report.ReportParameterBO;

public interface IParameterPanel {
	String getClientId();

	void addParameter(ReportParameterBO parameter);

	Map<String, ParamValue> getParamValues();

	void close();
}
