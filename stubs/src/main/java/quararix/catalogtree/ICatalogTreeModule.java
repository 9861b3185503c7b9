// Stand-in for the host platform: the catalog tree module.
package quararix.catalogtree;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.repository.IEditableResource;

public interface ICatalogTreeModule {
	void registerDAO(String type, AbstractDAO<?, ?> dao);

	void registerNonChildElementType(String type);

	void registerFolderType(String type);

	void registerExporter(Importer importer, Exporter exporter);

	void registerDuplicator(Duplicator duplicator);

	void addDragListener(IDragListener listener);

	void createResourceNode(String parentId, IEditableResource resource, String type);

	void createResourceNode(String parentId, IEditableResource resource, String type, int order);

	void updateCatalogElement(String id, String alias, String desc);

	void assertAccessible(String id, PurviewType purview);

	boolean isCatalogElementAccessible(String id, String purview);

	ICatalogElement getCatalogElementById(String id);

	List<? extends ICatalogElement> getChildElements(String id);

	String getCatalogElementFullPath(String id);
}
