// Stand-in for the host platform: writes the catalog elements that it accepts into a resource XML.
package quararix.catalogtree;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.usermanager.IUserManagerModule;
import quararix.util.XmlUtility;

public abstract class Exporter {
	protected Exporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
	}

	public abstract boolean accept(ICatalogElement element);

	public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;

	protected AttributesImpl buildAttributes(ICatalogElement element) {
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", element.getId());
		XmlUtility.addAttribute(attrs, "name", element.getName());
		XmlUtility.addAttribute(attrs, "alias", element.getAlias());
		XmlUtility.addAttribute(attrs, "desc", element.getDesc());
		XmlUtility.addAttribute(attrs, "order", String.valueOf(element.getOrder()));
		return attrs;
	}

	protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		String perm = ((CatalogElement) element).getPerm();
		if (perm != null) {
			handler.startElement("", "", "permission", new AttributesImpl());
			handler.characters(perm.toCharArray(), 0, perm.length());
			handler.endElement("", "", "permission");
		}
	}
}
