package evnedor.commons.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * The text of the node's first child element with the given name, or null when it has none.
	 */
	public static String getString(Node node, String name) {
		if (node instanceof Element) {
			NodeList list = ((Element) node).getElementsByTagName(name);
			if (list.getLength() > 0) {
				return list.item(0).getTextContent();
			}
		}
		return null;
	}
}
