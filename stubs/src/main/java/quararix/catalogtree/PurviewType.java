// Stand-in for the host platform: the kinds of access to a catalog node.
package quararix.catalogtree;

public enum PurviewType {
	WRITE, REF;

	public String getName() {
		return name();
	}
}
