// Stand-in for the host platform: the host's JSON array, over org.json; nested values are views of the same data.
package quararix.net.sf.json;

public class JSONArray {
	final org.json.JSONArray arr;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	JSONArray(org.json.JSONArray arr) {
		this.arr = arr;
	}

	public static JSONArray fromString(String text) {
		return new JSONArray(new org.json.JSONArray(text));
	}

	public int length() {
		return arr.length();
	}

	public JSONArray put(Object value) {
		arr.put(JSONObject.wrap(value));
		return this;
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject value = arr.optJSONObject(index);
		return value == null ? null : new JSONObject(value);
	}

	public JSONObject getJSONObject(int index) {
		return new JSONObject(arr.getJSONObject(index));
	}

	public JSONArray optJSONArray(int index) {
		org.json.JSONArray value = arr.optJSONArray(index);
		return value == null ? null : new JSONArray(value);
	}

	public String optString(int index) {
		return optString(index, "");
	}

	public String optString(int index, String defaultValue) {
		Object value = arr.opt(index);
		return value == null || org.json.JSONObject.NULL.equals(value) ? defaultValue : value.toString();
	}

	@Override
	public String toString() {
		return arr.toString();
	}
}
