// Stand-in for the host platform: the host's remote calls. Form fields className, methodName and params (a JSON array, converted to
// the method's parameter types); answers {"result": ...} and commits, or {"error": message} and rolls back.
package quararix.host;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import quararix.QuararixException;
import quararix.repository.DAOModule;

public class RMIServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(RMIServlet.class);
	private final transient Map<String, Object> targets;

	public RMIServlet(Map<String, Object> targets) {
		this.targets = targets;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		JSONObject answer = new JSONObject();
		try {
			Object target = targets.get(request.getParameter("className"));
			if (target == null) {
				throw new IllegalArgumentException("Unknown className " + request.getParameter("className"));
			}
			String paramsText = request.getParameter("params");
			JSONArray params = new JSONArray(paramsText == null ? "[]" : paramsText);
			Method method = findMethod(target, request.getParameter("methodName"), params.length());
			Object[] args = new Object[params.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = toArgument(params.get(i), method.getParameterTypes()[i]);
			}
			Object result = method.invoke(target, args);
			answer.put("result", toJson(result));
			DAOModule.getInstance().doCommit();
		} catch (Exception e) {
			DAOModule.getInstance().doRollback();
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			LOG.error("RMI call failed", cause);
			answer.put("error", cause instanceof QuararixException ? ((QuararixException) cause).getMsg() : String.valueOf(cause.getMessage()));
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(answer.toString());
	}

	private static Method findMethod(Object target, String name, int paramCount) {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == paramCount) {
				return method;
			}
		}
		throw new IllegalArgumentException("No method " + name + " with " + paramCount + " parameters");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object toArgument(Object json, Class<?> type) throws ReflectiveOperationException {
		if (json == null || JSONObject.NULL.equals(json)) {
			return null;
		} else if (type == String.class) {
			return json.toString();
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(json.toString());
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(json.toString());
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, json.toString());
		} else if (type == String[].class) {
			JSONArray array = (JSONArray) json;
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = array.getString(i);
			}
			return values;
		}
		// an object parameter is given by its class name
		return Class.forName(json.toString(), true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
	}

	private static Object toJson(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		} else if (value instanceof quararix.net.sf.json.JSONObject) {
			return new JSONObject(value.toString());
		} else if (value instanceof quararix.net.sf.json.JSONArray) {
			return new JSONArray(value.toString());
		} else if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		} else if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return object;
		} else if (value instanceof Collection || value.getClass().isArray()) {
			Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : null;
			JSONArray array = new JSONArray();
			int length = items != null ? items.length : Array.getLength(value);
			for (int i = 0; i < length; i++) {
				array.put(toJson(items != null ? items[i] : Array.get(value, i)));
			}
			return array;
		}
		return new JSONObject(value);
	}
}
