// Stand-in for the host platform: one value of a query result.
package quararix.freequery.querydata;

import java.util.Date;

import quararix.util.ValueType;

public class CellData {
	private final ValueType type;
	private final Object value;

	public CellData(ValueType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public ValueType getType() {
		return type;
	}

	public int getIntValue() {
		return ((Number) value).intValue();
	}

	public double getDoubleValue() {
		return ((Number) value).doubleValue();
	}

	public Date getDateValue() {
		return (Date) value;
	}

	public String getDisplayValue() {
		return value == null ? null : value.toString();
	}
}
