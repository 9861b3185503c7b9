// Stand-in for the host platform: the catalog tree over t_restree, and the catalog operations that run the hooks registered with
// it: export to XML, import of that XML, duplicate and move. Permissions are not rebuilt: only a missing
// node is refused.
package quararix.catalogtree;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;
import quararix.repository.IEditableResource;
import quararix.util.XmlUtility;

public class CatalogTreeModule implements ICatalogTreeModule {
	private final AbstractDAO<CatalogElement, String> nodes = new AbstractDAO<CatalogElement, String>(DAOModule.getInstance()) {
	};
	private final Map<String, AbstractDAO<?, ?>> daos = new HashMap<String, AbstractDAO<?, ?>>();
	private final Set<String> nonChildElementTypes = new HashSet<String>();
	private final Set<String> folderTypes = new HashSet<String>(Arrays.asList("DEFAULT_TREENODE", "SELF_TREENODE", "ADVANCED_SECURITY"));
	private final List<Importer> importers = new ArrayList<Importer>();
	private final List<Exporter> exporters = new ArrayList<Exporter>();
	private final List<Duplicator> duplicators = new ArrayList<Duplicator>();
	private final List<IDragListener> dragListeners = new ArrayList<IDragListener>();

	public void registerDAO(String type, AbstractDAO<?, ?> dao) {
		daos.put(type, dao);
	}

	@SuppressWarnings("unchecked")
	AbstractDAO<Object, String> getDAO(String type) {
		return (AbstractDAO<Object, String>) daos.get(type);
	}

	public void registerNonChildElementType(String type) {
		nonChildElementTypes.add(type);
	}

	public void registerFolderType(String type) {
		folderTypes.add(type);
	}

	public void registerExporter(Importer importer, Exporter exporter) {
		importers.add(importer);
		exporters.add(exporter);
	}

	public void registerDuplicator(Duplicator duplicator) {
		duplicators.add(duplicator);
	}

	public void addDragListener(IDragListener listener) {
		dragListeners.add(listener);
	}

	public void createResourceNode(String parentId, IEditableResource resource, String type) {
		createResourceNode(parentId, resource, type, 0);
	}

	public void createResourceNode(String parentId, IEditableResource resource, String type, int order) {
		if (nonChildElementTypes.contains(getCatalogElementById(parentId).getType())) {
			throw new IllegalArgumentException("Cannot add children to " + parentId);
		}
		CatalogElement node = new CatalogElement();
		node.setId(resource.getId());
		node.setName(resource.getName());
		node.setAlias(resource.getAlias());
		node.setDesc(resource.getDesc());
		node.setParentId(parentId);
		node.setType(type);
		node.setSortOrder(order);
		node.setCreated(new Date());
		node.setLastModified(node.getCreated());
		nodes.save(node);
	}

	public void updateCatalogElement(String id, String alias, String desc) {
		CatalogElement node = getCatalogElementById(id);
		node.setAlias(alias);
		node.setDesc(desc);
		node.setLastModified(new Date());
	}

	public void assertAccessible(String id, PurviewType purview) {
		getCatalogElementById(id);
	}

	public boolean isCatalogElementAccessible(String id, String purview) {
		return nodes.load(id) != null;
	}

	public CatalogElement getCatalogElementById(String id) {
		CatalogElement node = nodes.load(id);
		if (node == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		}
		return node;
	}

	public List<CatalogElement> getChildElements(String id) {
		return DAOModule.getInstance().getSession()
				.createQuery("from CatalogElement e where e.parentId = :pid", CatalogElement.class)
				.setParameter("pid", id).list();
	}

	public String getCatalogElementFullPath(String id) {
		StringBuilder path = new StringBuilder();
		for (CatalogElement node = nodes.load(id); node != null; node = nodes.load(node.getParentId())) {
			path.insert(0, "/" + (node.getAlias() == null ? node.getName() : node.getAlias()));
		}
		return path.toString();
	}

	/** The host's export: the elements with these ids, written by each exporter that accepts them. */
	public String exportResources(String[] ids) throws Exception {
		StringWriter xml = new StringWriter();
		TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		handler.setResult(new StreamResult(xml));
		handler.startDocument();
		handler.startElement("", "", "Resources", new AttributesImpl());
		for (String id : ids) {
			CatalogElement element = getCatalogElementById(id);
			for (Exporter exporter : exporters) {
				if (exporter.accept(element)) {
					exporter.export(element, handler);
				}
			}
		}
		handler.endElement("", "", "Resources");
		handler.endDocument();
		return xml.toString();
	}

	/** The host's import: each element of the XML, by each importer that accepts it, into the folder. */
	public int importResources(String xml, String folderId) {
		CatalogElement folder = getCatalogElementById(folderId);
		int count = 0;
		for (Node n = XmlUtility.parse(xml).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				ImportResourceItem item = new ImportResourceItem((Element) n);
				for (Importer importer : importers) {
					if (importer.accept(item)) {
						importer.importResource(item, folder);
						count++;
					}
				}
			}
		}
		return count;
	}

	/** The host's copy: the first duplicator that accepts the element makes the copy in the folder. */
	public String duplicate(String id, String toFolderId, String name, String alias, String desc) {
		CatalogElement source = getCatalogElementById(id);
		CatalogElement folder = getCatalogElementById(toFolderId);
		for (Duplicator duplicator : duplicators) {
			if (duplicator.accept(source)) {
				return duplicator.duplicate(folder, source, name, alias, desc);
			}
		}
		throw new IllegalArgumentException("No duplicator for " + source.getType());
	}

	/** The host's move: done when a drag listener allows it, refused when all of them say -1. */
	public boolean moveCatalogElement(String id, String toFolderId) {
		CatalogElement element = getCatalogElementById(id);
		CatalogElement folder = getCatalogElementById(toFolderId);
		if (!folderTypes.contains(folder.getType())) {
			throw new IllegalArgumentException(toFolderId + " is not a folder");
		}
		for (IDragListener listener : dragListeners) {
			if (listener.canDrag(element, folder) == 1) {
				element.setParentId(folder.getId());
				return true;
			}
		}
		return false;
	}
}
