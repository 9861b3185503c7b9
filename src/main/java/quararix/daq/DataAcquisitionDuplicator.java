/*
 * Copies data acquisition catalog resources, namely import configs and value list settings, using
 * the catalog tree module of the module singleton. Only elements whose type string is one of those
 * two names are accepted. Each copy is made as a simple resource under a freshly generated UUID,
 * with the given name, alias and description.
 */
package quararix.daq;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import quararix.catalogtree.Duplicator;
import quararix.catalogtree.ICatalogElement;
import quararix.daq.util.CatalogElementType;
import quararix.util.UUIDGenerator;

/**
 * 数据采集模块的副本对象
 * 
 *
 */
public class DataAcquisitionDuplicator extends Duplicator {

	private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(
			CatalogElementType.DAQ_IMPORTCONFIG.name(),
			CatalogElementType.DAQ_VALUE_LIST_SETTING.name()
			));
	
	protected DataAcquisitionDuplicator() {
		super(DataAcquisitionModule.getInstance().getCatalogTreeModule());
	}
	
	@Override
	public boolean accept(ICatalogElement srcElement) {
		return acceptableTypes.contains(srcElement.getType());
	}

	@Override
	public String duplicate(ICatalogElement toElement,
			ICatalogElement srcElement, String name, String alias, String desc) {
		return super.duplicateSimpleResource(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
	}

}
