// Stand-in for the host platform: imports the elements of a resource XML that it accepts into a folder.
package quararix.catalogtree;

public abstract class Importer {
	protected ICatalogTreeModule catalogTreeModule;

	protected Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ImportResourceItem importResourceItem);

	public abstract void importByType(String type, Object[] params);

	public abstract void importResource(ImportResourceItem importResourceItem, ICatalogElement parent);
}
