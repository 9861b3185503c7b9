// Stand-in for the host platform: a parameter's current value.
package quararix.freequery.expression;

public class ParamValue {
	private final String value;

	public ParamValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
