/*
 * Stand-in for com.dalnevan.util.PositionalXMLReader of the maker's utility library, which is not
 * available: reads XML into a DOM whose elements know their line (user data "lineNumber", an
 * Integer), and copies attributes and child elements onto beans through PropertyUtils.
 */
package com.dalnevan.util;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.dalnevan.util.property.PropertyUtils;

public final class PositionalXMLReader {

	/** User data key of the line of each element. */
	private static final String LINE = "lineNumber";

	private PositionalXMLReader() {
	}

	/**
	 * Parses the source, validating it against the DTD of its DOCTYPE, served by the resolver. Any
	 * validity error fails (a document without DOCTYPE is invalid too). Comments and ignorable
	 * whitespace are dropped; each element carries its line as user data "lineNumber".
	 */
	public static Document readXML(final InputSource is, final EntityResolver resolver) throws IOException, SAXException, ParserConfigurationException {

		final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(true);
		factory.setNamespaceAware(false);
		final XMLReader reader = factory.newSAXParser().getXMLReader();
		final DomBuilder builder = new DomBuilder(doc);
		reader.setContentHandler(builder);
		reader.setErrorHandler(builder);
		if (resolver != null) {
			reader.setEntityResolver(resolver);
		}
		reader.parse(is);
		return doc;
	}

	/**
	 * @param next false: the first element at or after node (node itself included); true: the first
	 *            element after node
	 * @return that element among node and its following siblings, or null
	 */
	public static Node nextElement(final Node node, final boolean next) {

		Node cur = node == null || !next ? node : node.getNextSibling();
		while (cur != null && cur.getNodeType() != Node.ELEMENT_NODE) {
			cur = cur.getNextSibling();
		}
		return cur;
	}

	/**
	 * @return the attribute value, or null when it is absent and not mandatory
	 * @throws XMLUtilsException when a mandatory attribute is absent
	 */
	public static String getAttrData(final Node node, final String attr, final boolean mandatory) throws XMLUtilsException {

		final NamedNodeMap attributes = node.getAttributes();
		final Node value = attributes == null ? null : attributes.getNamedItem(attr);
		if (value == null && mandatory) {
			throw new XMLUtilsException(new MessageInfo(new MessageCode.DynamicMessageCode("XML_MISSING_ATTRIBUTE", "Attribute {0} is mandatory on {1}"), attr,
					node.getNodeName()), line(node));
		}
		return value == null ? null : value.getNodeValue();
	}

	/**
	 * Sets each attribute not in ignore (may be null) to the bean property of the same name, the
	 * text converted to the property type. A missing property is an error.
	 */
	public static void autoSetFromAttributes(final Node node, final Object bean, final Set<String> ignore) throws XMLUtilsException {

		try {
			setAttributes(node, bean, ignore, false);
		} catch (final UtilsException e) {
			throw e instanceof XMLUtilsException ? (XMLUtilsException) e : new XMLUtilsException(e, line(node));
		}
	}

	/**
	 * Same as {@link #autoSetFromAttributes(Node, Object, Set)}, but an attribute that has no
	 * writable property is skipped. Exceptions of the setters propagate unchanged.
	 */
	public static void autoSafeSetFromAttributes(final Node node, final Object bean, final Set<String> ignore) throws UtilsException {

		setAttributes(node, bean, ignore, true);
	}

	/**
	 * Sets, for each child element whose name is not in ignore (may be null), the property of that
	 * name to the element text, converted to the property type; on a Map target the text is put
	 * under the element name. A missing property is an error. Collection properties: the text of
	 * one element is split on ';' (items trimmed); when the element is repeated, the items of the
	 * later ones are added to the collection read back from the bean (its getter), so
	 * {@code <extraTags>a;b</extraTags><extraTags>c</extraTags>} gives [a, b, c]. Other repeated
	 * properties keep the last text.
	 */
	@SuppressWarnings("unchecked")
	public static void autoSetFromChildren(final Node node, final Object target, final Set<String> ignore) throws XMLUtilsException {

		final Set<String> done = new HashSet<>();
		for (Node child = nextElement(node.getFirstChild(), false); child != null; child = nextElement(child, true)) {
			final String name = child.getNodeName();
			if (ignore != null && ignore.contains(name)) {
				continue;
			}
			try {
				final Object current = done.add(name) ? null : readable(target, name);
				if (target instanceof Map) {
					((Map<String, Object>) target).put(name, child.getTextContent());
				} else if (current instanceof Collection) {
					for (final String item : child.getTextContent().split(";")) {
						if (!item.trim().isEmpty()) {
							((Collection<Object>) current).add(item.trim());
						}
					}
				} else {
					PropertyUtils.set(target, name, child.getTextContent());
				}
			} catch (final UtilsException e) {
				throw new XMLUtilsException(e, line(child));
			}
		}
	}

	private static Object readable(final Object target, final String name) {

		try {
			return PropertyUtils.get(target, name);
		} catch (final UtilsException e) {
			return null;
		}
	}

	private static void setAttributes(final Node node, final Object bean, final Set<String> ignore, final boolean safe) throws UtilsException {

		final NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			final Node attr = attributes.item(i);
			if (ignore == null || !ignore.contains(attr.getNodeName())) {
				if (safe) {
					PropertyUtils.safeSet(bean, attr.getNodeName(), attr.getNodeValue());
				} else {
					PropertyUtils.set(bean, attr.getNodeName(), attr.getNodeValue());
				}
			}
		}
	}

	private static Integer line(final Node node) {

		return (Integer) node.getUserData(LINE);
	}

	/**
	 * Builds the DOM from the SAX events and fails on any parse or validity error.
	 */
	private static final class DomBuilder extends DefaultHandler {

		private final Document doc;

		private final Deque<Node> open = new ArrayDeque<>();

		private final StringBuilder text = new StringBuilder();

		private Locator locator;

		DomBuilder(final Document doc) {

			this.doc = doc;
			this.open.push(doc);
		}

		@Override
		public void setDocumentLocator(final Locator locator) {

			this.locator = locator;
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {

			flushText();
			final Element element = this.doc.createElement(qName);
			for (int i = 0; i < attributes.getLength(); i++) {
				element.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
			element.setUserData(LINE, this.locator == null ? null : Integer.valueOf(this.locator.getLineNumber()), null);
			this.open.peek().appendChild(element);
			this.open.push(element);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) {

			flushText();
			this.open.pop();
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {

			this.text.append(ch, start, length);
		}

		@Override
		public void error(final SAXParseException e) throws SAXException {

			throw e;
		}

		private void flushText() {

			if (this.text.length() > 0) {
				this.open.peek().appendChild(this.doc.createTextNode(this.text.toString()));
				this.text.setLength(0);
			}
		}
	}
}
