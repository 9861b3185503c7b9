// Stand-in for the host platform: a node of the catalog tree.
package quararix.catalogtree;

public interface ICatalogElement {
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getType();

	int getOrder();
}
