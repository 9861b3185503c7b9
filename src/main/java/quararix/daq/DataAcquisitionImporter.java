/*
 * Restores data acquisition catalog resources from an import item's XML element, reading the same
 * attributes and child tags the exporter writes. importResource dispatches on the item's type to a
 * helper, which loads the record by the item's id and fills it from the item's name and alias and
 * the element's attributes and child text. An existing record is then updated together with its
 * catalog node; a new one is saved, and a node is created under the parent at the position given
 * by the order attribute. importByType does nothing.
 */
package quararix.daq;

import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.daq.repository.DataAcquisitionDAOFactory;
import quararix.daq.repository.ImportConfig;
import quararix.daq.repository.ImportConfigDAO;
import quararix.daq.repository.ValueList;
import quararix.daq.repository.ValueListDAO;
import quararix.daq.util.CatalogElementType;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.ParamExprType;
import quararix.util.XmlUtility;

/**
 * 数据采集模块资源导入器
 * 
 *
 */
public class DataAcquisitionImporter extends Importer {

	protected DataAcquisitionImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	@Override
	public boolean accept(ImportResourceItem importResourceItem) {
		CatalogElementType type = null;
		try{
			// A type string that names no CatalogElementType makes valueOf throw, and the item is
			// reported as not accepted.
			type = CatalogElementType.valueOf(importResourceItem.getType());
			switch(type) {
			case DAQ_VALUE_LIST_SETTING:
			case DAQ_IMPORTCONFIG:
				return true;
			default:
			}
		}catch(IllegalArgumentException ex) {
			return false;
		}
		
		return false;
	}

	@Override
	public void importByType(String type, Object[] params) {
		
	}

	@Override
	public void importResource(ImportResourceItem importResourceItem,
			ICatalogElement parent) {
		
		// type stays null until valueOf succeeds, which lets the catch tell an unknown type apart
		// from a failure inside a helper.
		CatalogElementType type = null;
		try{
			type = CatalogElementType.valueOf(importResourceItem.getType());
			switch(type) {
			case DAQ_VALUE_LIST_SETTING:
				importValueListSetting(importResourceItem, parent);
				break;
			case DAQ_IMPORTCONFIG:
				importImportConfig(importResourceItem, parent);
				break;
			default:
			}
		}catch(IllegalArgumentException ex) {
			// An unknown type is skipped. What the helpers raise, such as a bad valueType name or a
			// NumberFormatException from the order attribute, fails the import.
			if(type != null)
				throw ex;
			return;
		}

	}

	private void importImportConfig(ImportResourceItem importResourceItem,
			ICatalogElement parent) {
		ImportConfigDAO importConfigDAO = DataAcquisitionDAOFactory.getImportConfigDAO();
		ImportConfig importConfig = importConfigDAO.load(importResourceItem.getId());
		// Whether the record exists decides the final step: a known id overwrites the stored
		// record, while a new id creates both the record and its catalog node.
		boolean exists = importConfig != null;
		if (!exists) {
			importConfig = new ImportConfig();
			importConfig.setId(importResourceItem.getId());
		}

		Element element = importResourceItem.getElement();
		importConfig.setName(importResourceItem.getName());
		importConfig.setAlias(importResourceItem.getAlias());
		// DOM getAttribute returns an empty string, not null, for an absent attribute, so a
		// missing desc or fileType becomes empty.
		importConfig.setDesc(element.getAttribute("desc"));
		importConfig.setFileType(element.getAttribute("fileType"));
		
		Element configElement = XmlUtility.getChildElementByTagName(element, "config");
		// An absent child element sets the field to null, so importing over an existing record
		// also clears any field the export left out.
		importConfig.setConfig(configElement == null ? null : XmlUtility.getTextContent(configElement));
		Element templateElement = XmlUtility.getChildElementByTagName(element, "template");
		importConfig.setTemplateConfig(templateElement == null ? null : XmlUtility.getTextContent(templateElement));
		Element extendinfosElement = XmlUtility.getChildElementByTagName(element, "extendinfos");
		importConfig.setExtendInfos(extendinfosElement == null ? null : XmlUtility.getTextContent(extendinfosElement));
		
		if (exists) {
			importConfigDAO.update(importConfig);
			// Only the alias and description of the existing node are updated; its position stays
			// as it is, and parent goes unused on this path.
			catalogTreeModule.updateCatalogElement(importConfig.getId(), importConfig
					.getAlias(), importConfig.getDesc());
		} else {
			importConfigDAO.save(importConfig);
			// A missing order gives an empty string, which Integer.parseInt rejects.
			catalogTreeModule.createResourceNode(parent.getId(), importConfig,
					CatalogElementType.DAQ_IMPORTCONFIG.name(), Integer.parseInt(element
							.getAttribute("order")));
		}
	}

	

	private void importValueListSetting(ImportResourceItem importResourceItem,
			ICatalogElement parent) {
		ValueListDAO valueListDAO  = DataAcquisitionDAOFactory.getValueListDAO();
		ValueList valueList = valueListDAO.load(importResourceItem.getId());
		boolean exists = valueList != null;
		if (!exists) {
			valueList = new ValueList();
			valueList.setId(importResourceItem.getId());
		}
		
		Element element = importResourceItem.getElement();
		valueList.setName(importResourceItem.getName());
		valueList.setAlias(importResourceItem.getAlias());
		valueList.setDesc(element.getAttribute("desc"));
		valueList.setValueType(element.hasAttribute("valueType") ? ParamExprType.valueOf(element.getAttribute("valueType")) : null);
		valueList.setValueDefine(element.getAttribute("valueDefine"));
		String dsId = element.getAttribute("dsId");
		// The data source must already exist on the target under the exported id. Otherwise the
		// import stops before any save, and a stored value list stays unchanged.
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(dsId);
		}
		valueList.setDataSource(ds);
		
		Element valueElement = XmlUtility.getChildElementByTagName(element, "value");
		valueList.setValue(valueElement == null ? null : XmlUtility.getTextContent(valueElement));
		
		if (exists) {
			valueListDAO.update(valueList);
			catalogTreeModule.updateCatalogElement(valueList.getId(), valueList
					.getAlias(), valueList.getDesc());
		} else {
			valueListDAO.save(valueList);
			catalogTreeModule.createResourceNode(parent.getId(), valueList,
					CatalogElementType.DAQ_VALUE_LIST_SETTING.name(), Integer.parseInt(element
							.getAttribute("order")));
		}
	}

}
