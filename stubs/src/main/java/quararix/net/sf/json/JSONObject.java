// Stand-in for the host platform: the host's JSON object, over org.json. Nested objects are views of the same data, and any other
// object put in is kept as it is.
package quararix.net.sf.json;

import java.util.Collection;

public class JSONObject {
	final org.json.JSONObject obj;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String text) {
		this(new org.json.JSONObject(text));
	}

	public JSONObject(JSONObject other) {
		this(org.json.JSONObject.getNames(other.obj) == null ? new org.json.JSONObject()
				: new org.json.JSONObject(other.obj, org.json.JSONObject.getNames(other.obj)));
	}

	JSONObject(org.json.JSONObject obj) {
		this.obj = obj;
	}

	public static JSONObject fromString(String text) {
		return new JSONObject(text);
	}

	public static JSONObject fromBean(Object bean) {
		return new JSONObject(new org.json.JSONObject(bean));
	}

	static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).obj;
		} else if (value instanceof JSONArray) {
			return ((JSONArray) value).arr;
		} else if (value instanceof Collection) {
			org.json.JSONArray array = new org.json.JSONArray();
			for (Object item : (Collection<?>) value) {
				Object wrapped = wrap(item);
				array.put(wrapped == item ? org.json.JSONObject.wrap(item) : wrapped);
			}
			return array;
		}
		return value;
	}

	public JSONObject put(String key, Object value) {
		obj.put(key, wrap(value));
		return this;
	}

	public boolean has(String key) {
		return obj.has(key);
	}

	public Object opt(String key) {
		return obj.opt(key);
	}

	public String optString(String key) {
		return optString(key, "");
	}

	public String optString(String key, String defaultValue) {
		Object value = obj.opt(key);
		return value == null || org.json.JSONObject.NULL.equals(value) ? defaultValue : value.toString();
	}

	public String getString(String key) {
		return obj.get(key).toString();
	}

	public long getLong(String key) {
		return obj.getLong(key);
	}

	public int optInt(String key) {
		return obj.optInt(key);
	}

	public int optInt(String key, int defaultValue) {
		return obj.optInt(key, defaultValue);
	}

	public boolean optBoolean(String key) {
		return obj.optBoolean(key);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return obj.optBoolean(key, defaultValue);
	}

	public JSONObject optJSONObject(String key) {
		org.json.JSONObject value = obj.optJSONObject(key);
		return value == null ? null : new JSONObject(value);
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray value = obj.optJSONArray(key);
		return value == null ? null : new JSONArray(value);
	}

	public JSONArray getJSONArray(String key) {
		return new JSONArray(obj.getJSONArray(key));
	}

	@Override
	public String toString() {
		return obj.toString();
	}
}
