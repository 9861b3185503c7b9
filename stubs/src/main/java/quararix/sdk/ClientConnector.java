// Stand-in for the host platform: the report SDK's connection (the report server is not rebuilt): it records who is signed in.
package quararix.sdk;

public class ClientConnector {
	private String user;

	public void openFromDB(String user, String password) {
		this.user = user;
	}

	public void switchUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void close() {
		user = null;
	}
}
