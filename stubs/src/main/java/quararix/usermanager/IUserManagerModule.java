// Stand-in for the host platform: the user manager.
package quararix.usermanager;

import quararix.user.IUser;

public interface IUserManagerModule {
	IUser getCurrentUser();
}
