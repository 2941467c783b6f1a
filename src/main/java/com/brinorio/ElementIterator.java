package com.brinorio;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementIterator {
	/**
	 * The first child element with the given tag, or null.
	 */
	public static Element getFirstChild(Element parent, String tag) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
				return (Element) node;
			}
		}
		return null;
	}
}
