// Stand-in for the host platform: the open parameter panels; a parameter's default value (also its display value) comes from its row.
package quararix.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.report.ReportParameterBO;
import quararix.util.UUIDGenerator;

public class ParameterPanelService implements IParameterPanelService {
	private final Map<String, Panel> panels = new ConcurrentHashMap<String, Panel>();

	public IParameterPanel openParameterPanel() {
		Panel panel = new Panel(UUIDGenerator.generate());
		panels.put(panel.getClientId(), panel);
		return panel;
	}

	public ArrayList<String> getParamDefaultValue(String panelId, String paramId) {
		ArrayList<String> values = new ArrayList<String>();
		for (ReportParameterBO parameter : panels.get(panelId).parameters) {
			if (parameter.getId().equals(paramId) && parameter.getDefaultValue() != null) {
				values.add(parameter.getDefaultValue());
				values.add(parameter.getDefaultValue());
			}
		}
		return values;
	}

	private class Panel implements IParameterPanel {
		private final String clientId;
		private final List<ReportParameterBO> parameters = new ArrayList<ReportParameterBO>();

		Panel(String clientId) {
			this.clientId = clientId;
		}

		public String getClientId() {
			return clientId;
		}

		public void addParameter(ReportParameterBO parameter) {
			parameters.add(parameter);
		}

		public Map<String, ParamValue> getParamValues() {
			Map<String, ParamValue> values = new LinkedHashMap<String, ParamValue>();
			for (ReportParameterBO parameter : parameters) {
				values.put(parameter.getId(), new ParamValue(parameter.getValue()));
			}
			return values;
		}

		public void close() {
			panels.remove(clientId);
		}
	}
}
