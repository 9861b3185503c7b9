// Stand-in for the host platform: a signed-in user.
package quararix.user;

public interface IUser {
	String getId();

	String getName();

	String getAlias();
}
