// Stand-in for the host platform: an SQL text with parameter markers ^P_<parameter id>^.
package quararix.freequery.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expression {
	private static final Pattern PARAM = Pattern.compile("\\^P_([^\\^]+)\\^");
	private final String text;
	private Map<String, ParamValue> values = new HashMap<String, ParamValue>();

	public Expression(String text, String context) {
		this.text = text;
	}

	public List<String> getParameterIDsByList() {
		List<String> ids = new ArrayList<String>();
		Matcher matcher = PARAM.matcher(text);
		while (matcher.find()) {
			if (!ids.contains(matcher.group(1))) {
				ids.add(matcher.group(1));
			}
		}
		return ids;
	}

	public void setParametersValue(Map<String, ParamValue> values) {
		this.values = values;
	}

	/** The text with each parameter marker replaced by its value as an SQL literal. */
	public String toSql() {
		Matcher matcher = PARAM.matcher(text);
		StringBuffer sql = new StringBuffer();
		while (matcher.find()) {
			ParamValue value = values.get(matcher.group(1));
			String literal = value == null || value.getValue() == null ? "NULL" : "'" + value.getValue().replace("'", "''") + "'";
			matcher.appendReplacement(sql, Matcher.quoteReplacement(literal));
		}
		matcher.appendTail(sql);
		return sql.toString();
	}
}
