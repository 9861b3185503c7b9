// Stand-in for the host platform: copies a catalog resource: the record through the DAO registered for its type, and its node.
package quararix.catalogtree;

import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;
import quararix.repository.IEditableResource;

public abstract class Duplicator {
	private final CatalogTreeModule catalogTreeModule;

	protected Duplicator(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = (CatalogTreeModule) catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement srcElement);

	public abstract String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc);

	protected String duplicateSimpleResource(ICatalogElement toElement, ICatalogElement srcElement, String newId, String name, String alias, String desc) {
		AbstractDAO<Object, String> dao = catalogTreeModule.getDAO(srcElement.getType());
		Object resource = dao.load(srcElement.getId());
		DAOModule.getInstance().getSession().evict(resource);
		String[][] fields = {{"setId", newId}, {"setName", name}, {"setAlias", alias}, {"setDesc", desc}};
		try {
			for (String[] field : fields) {
				resource.getClass().getMethod(field[0], String.class).invoke(resource, field[1]);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		dao.save(resource);
		catalogTreeModule.createResourceNode(toElement.getId(), (IEditableResource) resource, srcElement.getType());
		return newId;
	}
}
