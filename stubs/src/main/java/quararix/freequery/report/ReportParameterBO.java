// Stand-in for the host platform: a report parameter with its default and current values.
package quararix.freequery.report;

import java.io.Serializable;

public class ReportParameterBO implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String id;
	private final String defaultValue;
	private String value;
	private String displayValue;

	public ReportParameterBO(String id, String defaultValue) {
		this.id = id;
		this.defaultValue = defaultValue;
	}

	public String getId() {
		return id;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
