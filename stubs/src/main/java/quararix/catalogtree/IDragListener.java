// Stand-in for the host platform: asked whether a catalog node may be moved into a folder: 1 allows, -1 leaves it to others.
package quararix.catalogtree;

public interface IDragListener {
	int canDrag(ICatalogElement element, ICatalogElement toDir);
}
