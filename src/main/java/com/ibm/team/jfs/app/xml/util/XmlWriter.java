package com.ibm.team.jfs.app.xml.util;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.SAXException;

/**
 * Writes an XML document element by element.
 */
public class XmlWriter {

	private final Writer out;
	private boolean startTagOpen;

	public XmlWriter(Writer out) {
		this.out = out;
	}

	private void write(String text) throws SAXException {
		try {
			out.write(text);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	private void closeStartTag() throws SAXException {
		if (startTagOpen) {
			startTagOpen = false;
			write(">"); //$NON-NLS-1$
		}
	}

	/**
	 * Opens an element; attributes are given as name, value pairs.
	 */
	public void startElement(String name, String... attributes) throws SAXException {
		closeStartTag();
		write("<" + name); //$NON-NLS-1$
		for (int i = 0; i + 1 < attributes.length; i += 2)
			write(" " + attributes[i] + "=\"" + XmlUtil.xmlSafe(attributes[i + 1]) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		startTagOpen = true;
	}

	public void endElement(String name) throws SAXException {
		if (startTagOpen) {
			startTagOpen = false;
			write("/>"); //$NON-NLS-1$
		} else {
			write("</" + name + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Writes text, escaped, or as it is (for markup such as an embedded document).
	 */
	public void characters(String text, boolean escape) throws SAXException {
		closeStartTag();
		write(escape ? XmlUtil.xmlSafe(text) : text);
	}

	/** An element holding only escaped text. */
	public void textElement(String name, String text) throws SAXException {
		startElement(name);
		characters(text, true);
		endElement(name);
	}

	public void flush() throws SAXException {
		try {
			out.flush();
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
