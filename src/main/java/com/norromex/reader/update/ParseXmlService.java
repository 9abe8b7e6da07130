/*
 * Parses the whole stream into a DOM and turns only the root's direct child elements into
 * name-to-text pairs. Text is trimmed, and the text of any nested elements is joined into their
 * parent's value. When an element name repeats, the last one wins. Malformed XML and read errors
 * are thrown to the caller.
 */
package com.norromex.reader.update;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the update server's answer, e.g.
 * &lt;update&gt;&lt;version&gt;2&lt;/version&gt;&lt;title&gt;..&lt;/title&gt;&lt;message&gt;..&lt;/message&gt;&lt;ok&gt;..&lt;/ok&gt;&lt;cancel&gt;..&lt;/cancel&gt;&lt;url&gt;..&lt;/url&gt;&lt;/update&gt;,
 * into a map from each child element's name to its text.
 */
public class ParseXmlService {
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream);
		NodeList childNodes = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			// Skips the whitespace text nodes between elements.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hashMap.put(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return hashMap;
	}
}
