// Stand-in for the host platform: a parameter's current value and its display value.
package quararix.freequery.expression;

public class ParamValue {
	private final String value;
	private final String displayValue;

	public ParamValue(String value, String displayValue) {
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
