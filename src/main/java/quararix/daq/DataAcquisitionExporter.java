/*
 * Writes data acquisition catalog elements, namely import configs and value list settings, as SAX
 * events for a catalog export. export dispatches on the element's type string to a helper, which
 * loads the stored record through the DAO factory and emits an element named after the type with
 * the built attributes. Inside it come the permission data, then one CDATA child for each non-null
 * text field, before the element is closed. Type strings that are not catalog element names are
 * skipped, as in accept.
 */
package quararix.daq;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.daq.repository.DataAcquisitionDAOFactory;
import quararix.daq.repository.ImportConfig;
import quararix.daq.repository.ValueList;
import quararix.daq.util.CatalogElementType;
import quararix.usermanager.IUserManagerModule;
import quararix.util.XmlUtility;

/**
 * 数据采集模块目录树资源导出器
 * 
 *
 */
public class DataAcquisitionExporter extends Exporter {

	protected DataAcquisitionExporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		super(userManagerModule, catalogTreeModule);
	}

	@Override
	public boolean accept(ICatalogElement element) {
		CatalogElementType type = null;
		try{
			// valueOf throws IllegalArgumentException for a string that names no
			// CatalogElementType, which is reported as not accepted; other known names fall
			// through to false.
			type = CatalogElementType.valueOf(element.getType());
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
	public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
		CatalogElementType type = null; 
		// This catch also takes the IllegalArgumentException that the helpers throw for a missing
		// record, so such an element writes nothing instead of failing the export. The check comes
		// before startElement, so no partial element is left open.
		try{
			type = CatalogElementType.valueOf(element.getType());
			switch(type) {
			case DAQ_VALUE_LIST_SETTING:
				exportValueListSetting(element, handler);
				break;
			case DAQ_IMPORTCONFIG:
				exportImportConfig(element, handler);
				break;
			default:
			}
		}catch(IllegalArgumentException ex) {
			
		}
	}

	private void exportImportConfig(ICatalogElement element,
			TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = this.buildAttributes(element);
		
		ImportConfig importConfig = DataAcquisitionDAOFactory.getImportConfigDAO().load(element.getId());
		
		if (importConfig == null)
			throw new IllegalArgumentException("ImportConfig '" + element.getId() + "' not exist.");
		XmlUtility.addAttribute(attrs, "fileType", importConfig.getFileType());	
		// SAX takes the attributes with the start event, so fileType has to be added before this
		// call.
		handler.startElement("", "", element.getType(), attrs);
		
		// add permission
		this.exportPermission(element, handler);
		
		// A null field produces no child element, and the importer reads an absent child back as
		// null.
		if (importConfig.getConfig() != null) {
			handler.startElement("", "", "config", new AttributesImpl());
			// CDATA keeps markup inside the stored text as written instead of escaping it.
			handler.startCDATA();
			char[] config = importConfig.getConfig().toCharArray();
			handler.characters(config, 0, config.length);
			handler.endCDATA();
			handler.endElement("", "", "config");
		}
		if (importConfig.getTemplateConfig() != null) {
			handler.startElement("", "", "template", new AttributesImpl());
			handler.startCDATA();
			char[] template = importConfig.getTemplateConfig().toCharArray();
			handler.characters(template, 0, template.length);
			handler.endCDATA();
			handler.endElement("", "", "template");
		}
		if (importConfig.getExtendInfos() != null) {
			handler.startElement("", "", "extendinfos", new AttributesImpl());
			handler.startCDATA();
			char[] template = importConfig.getExtendInfos().toCharArray();
			handler.characters(template, 0, template.length);
			handler.endCDATA();
			handler.endElement("", "", "extendinfos");
		}
		
		handler.endElement("", "", element.getType());
	}

	private void exportValueListSetting(ICatalogElement element,
			TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = this.buildAttributes(element);
		
		ValueList valueList = DataAcquisitionDAOFactory.getValueListDAO().load(element.getId());
		if (valueList == null)
			throw new IllegalArgumentException("ValueList '" + element.getId() + "' not exist.");
		
		attrs.addAttribute("", "", "valueType", "", valueList.getValueType().name());
		// Only the data source id is written; the importer looks it up by this id and fails if
		// that data source is missing on the target.
		attrs.addAttribute("", "", "dsId", "", valueList.getDataSource().getId());
		XmlUtility.addAttribute(attrs, "valueDefine", valueList.getValueDefine());
		
		handler.startElement("", "", element.getType(), attrs);
		
		this.exportPermission(element, handler);
		
		if (valueList.getValue() != null) {
			handler.startElement("", "", "value", new AttributesImpl());
			handler.startCDATA();
			char[] config = valueList.getValue().toCharArray();
			handler.characters(config, 0, config.length);
			handler.endCDATA();
			handler.endElement("", "", "value");
		}
		
		handler.endElement("", "", element.getType());
	}

}
