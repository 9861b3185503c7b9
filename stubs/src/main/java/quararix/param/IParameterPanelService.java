// Stand-in for the host platform: opens parameter panels and gives parameters' default values.
package quararix.param;

import java.util.ArrayList;

public interface IParameterPanelService {
	IParameterPanel openParameterPanel();

	ArrayList<String> getParamDefaultValue(String panelId, String paramId);
}
