// Stand-in for the host platform: the metadata module: the references of an element, from each registered IReference that accepts it.
package quararix.metadata;

import java.util.ArrayList;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.metadata.assist.RefResource;

public class MetadataModule implements IMetadataModule {
	private final ICatalogTreeModule catalogTreeModule;
	private final List<IReference> references = new ArrayList<IReference>();

	public MetadataModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public void registerReference(IReference reference) {
		references.add(reference);
	}

	public List<RefResource> getReferences(String id) {
		ICatalogElement element = catalogTreeModule.getCatalogElementById(id);
		List<RefResource> result = new ArrayList<RefResource>();
		for (IReference reference : references) {
			if (reference.accept(element.getType())) {
				result.add(reference.getResource(element));
			}
		}
		return result;
	}
}
