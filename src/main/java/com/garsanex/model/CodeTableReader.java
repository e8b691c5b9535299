package com.garsanex.model;

import com.garsanex.chart.xml.CodeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the XML form of the product code table into CodeNode nodes, in document order. Every
 * element that carries a symbol, as an attribute or as a child element, is one product, e.g.
 *
 * <pre>
 * &lt;codes&gt;
 *   &lt;code exchange="SHFE" id="1" name="沪铜2501" symbol="cu2501" decimals="0"
 *         contractSize="5" minMove="10"/&gt;
 * &lt;/codes&gt;
 * </pre>
 *
 * The value names are exchange, id, name, symbol, decimals, contractSize and minMove; a value
 * left out keeps the CodeNode default.
 */
public class CodeTableReader {
	private static final String[] NAMES = { "exchange", "id", "name", "symbol", "decimals", "contractSize", "minMove" };

	/** The products read, as CodeNode. */
	public List nodes = new ArrayList();

	public CodeTableReader() {
	}

	/** Reads a table; returns false when the XML cannot be read (nodes is then empty). */
	public boolean parse(byte[] xml) {
		nodes = new ArrayList();
		if (xml == null || xml.length == 0) {
			return false;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml));
			collect(doc.getDocumentElement());
			return true;
		} catch (Exception e) {
			nodes = new ArrayList();
			return false;
		}
	}

	private void collect(Element element) {
		if (element == null) {
			return;
		}
		if (value(element, "symbol") != null) {
			nodes.add(toNode(element));
			return;
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				collect((Element) child);
			}
		}
	}

	private static CodeNode toNode(Element element) {
		CodeNode node = new CodeNode();
		String[] values = new String[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			values[i] = value(element, NAMES[i]);
		}
		if (values[0] != null) node.exchange = values[0];
		if (values[1] != null) node.id = values[1];
		if (values[2] != null) node.name = values[2];
		if (values[3] != null) node.symbol = values[3];
		if (values[4] != null) node.decimals = values[4];
		if (values[5] != null) node.contractSize = values[5];
		if (values[6] != null) node.minMove = values[6];
		return node;
	}

	/** The named value as an attribute or a child element's text (names compared ignoring case). */
	private static String value(Element element, String name) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if (a.getNodeName().equalsIgnoreCase(name)) {
				return a.getNodeValue().trim();
			}
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && child.getNodeName().equalsIgnoreCase(name)) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}
}
