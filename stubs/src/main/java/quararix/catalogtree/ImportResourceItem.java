// Stand-in for the host platform: one element of an imported resource XML.
package quararix.catalogtree;

import org.w3c.dom.Element;

public class ImportResourceItem {
	private final Element element;

	public ImportResourceItem(Element element) {
		this.element = element;
	}

	public String getType() {
		return element.getTagName();
	}

	public String getId() {
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public String getAlias() {
		return element.getAttribute("alias");
	}

	public Element getElement() {
		return element;
	}
}
