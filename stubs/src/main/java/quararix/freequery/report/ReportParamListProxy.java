// Stand-in for the host platform: the parameter list of a report, written into its params XML.
package quararix.freequery.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import quararix.freequery.metadata.OutputParameter;

public class ReportParamListProxy implements Serializable {
	private static final long serialVersionUID = 1L;
	private final transient Element paramsElement;
	private final List<ReportParameterBO> params = new ArrayList<ReportParameterBO>();

	public ReportParamListProxy(Element paramsElement, SimpleReportBO report) {
		this.paramsElement = paramsElement;
	}

	public ReportParameterBO createReportParam(OutputParameter param) {
		Element element = paramsElement.getOwnerDocument().createElement("param");
		element.setAttribute("id", param.getId());
		paramsElement.appendChild(element);
		ReportParameterBO reportParam = new ReportParameterBO(param.getId(), param.getDefaultValue());
		params.add(reportParam);
		return reportParam;
	}

	public ReportParameterBO getReportParam(String id) {
		for (ReportParameterBO param : params) {
			if (param.getId().equals(id)) {
				return param;
			}
		}
		return null;
	}

	public List<ReportParameterBO> toList() {
		return params;
	}
}
