// Stand-in for the host platform: a business view's output parameter, standing for the parameters listed as its children.
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.repository.Parameter;

public class OutputParameter extends Parameter {
	private static final long serialVersionUID = 1L;
	private final List<String> children = new ArrayList<String>();
	private Parameter paramInfo;

	public OutputParameter(String businessViewId, String name, String alias, String desc) {
		setId(businessViewId + "." + name);
		setName(name);
		setAlias(alias);
		setDesc(desc);
	}

	public void addChild(String id) {
		children.add(id);
	}

	public List<String> getChildren() {
		return children;
	}

	public void setParamInfo(Parameter paramInfo) {
		this.paramInfo = paramInfo;
		setDataSource(paramInfo.getDataSource());
		setDefaultValue(paramInfo.getDefaultValue());
	}
}
