// Stand-in for the host platform: makes report SDK connections.
package quararix.sdk;

public final class ClientConnectorFactory {
	private ClientConnectorFactory() {
	}

	public static ClientConnector getClientConnector(String url) {
		return new ClientConnector();
	}
}
