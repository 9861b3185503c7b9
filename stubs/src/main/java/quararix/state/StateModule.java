// Stand-in for the host platform: the state of the single user that the settings name (sign-in is not rebuilt), also serving as
// user manager and as request listener, which ends the thread's DAO session at each request's start and end.
package quararix.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import quararix.framework.IRequestListener;
import quararix.repository.DAOModule;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;

public class StateModule implements IStateModule, IRequestListener, IUserManagerModule {
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private final IUser user;

	public StateModule(final String name, final String alias) {
		this.user = new IUser() {
			public String getId() {
				return name;
			}

			public String getName() {
				return name;
			}

			public String getAlias() {
				return alias;
			}
		};
	}

	public void setSessionAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getSessionAttribute(String key) {
		return attributes.get(key);
	}

	public void removeSessionAttribute(String key) {
		attributes.remove(key);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public IUser getCurrentUser() {
		return user;
	}

	public void doStartRequest(HttpServletRequest request) {
		DAOModule.getInstance().doRollback();
	}

	public void doEndRequest(HttpServletRequest request) {
		DAOModule.getInstance().doRollback();
	}
}
