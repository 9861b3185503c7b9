// Stand-in for the host platform: tells which resources a catalog element refers to.
package quararix.metadata;

import quararix.catalogtree.ICatalogElement;
import quararix.metadata.assist.RefResource;

public interface IReference {
	boolean accept(String type);

	RefResource getResource(ICatalogElement catalog);
}
