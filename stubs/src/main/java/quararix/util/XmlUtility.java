// Stand-in for the host platform: XML helpers over the JDK's DOM.
package quararix.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

public final class XmlUtility {
	private XmlUtility() {
	}

	public static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static void addAttribute(AttributesImpl attrs, String name, String value) {
		if (value != null) {
			attrs.addAttribute("", "", name, "", value);
		}
	}

	public static Element getChildElementByTagName(Element element, String tagName) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tagName.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	public static String getTextContent(Element element) {
		return element.getTextContent();
	}
}
