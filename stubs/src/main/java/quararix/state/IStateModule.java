// Stand-in for the host platform: the state module: the user's session attributes and the current user.
package quararix.state;

import quararix.user.IUser;

public interface IStateModule {
	void setSessionAttribute(String key, Object value);

	Object getSessionAttribute(String key);

	void removeSessionAttribute(String key);

	void removeAttribute(String key);

	IUser getCurrentUser();
}
