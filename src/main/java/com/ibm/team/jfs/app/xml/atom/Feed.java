package com.ibm.team.jfs.app.xml.atom;

import com.ibm.team.jfs.app.xml.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * An Atom 1.0 feed document.
 */
public class Feed {

	private static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$
	private static final String LINK = "link"; //$NON-NLS-1$

	private final String title;
	private final String id;
	private final List<IAtomEntryAdapter> entries;
	private String updated;

	Feed(String title, String id, List<IAtomEntryAdapter> entries) {
		this.title = title;
		this.id = id;
		this.entries = entries;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	/**
	 * Writes the feed as UTF-8: its title, id and updated time, then each entry with its id, title,
	 * updated time, self and alternate links, and its content.
	 */
	public void write(OutputStream out) throws SAXException, IOException {
		XmlWriter writer = new XmlWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		writer.characters("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n", false); //$NON-NLS-1$
		writer.startElement("feed", "xmlns", ATOM_NS); //$NON-NLS-1$ //$NON-NLS-2$
		writer.textElement("title", title); //$NON-NLS-1$
		writer.textElement("id", id); //$NON-NLS-1$
		if (updated != null)
			writer.textElement("updated", updated); //$NON-NLS-1$
		for (IAtomEntryAdapter entry : entries) {
			writer.startElement("entry"); //$NON-NLS-1$
			writer.textElement("id", entry.getId()); //$NON-NLS-1$
			writer.textElement("title", entry.getTitle()); //$NON-NLS-1$
			writer.textElement("updated", entry.getUpdated()); //$NON-NLS-1$
			writer.startElement(LINK, "rel", "self", "href", entry.getSelfLink()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			writer.endElement(LINK);
			writer.startElement(LINK, "rel", "alternate", "href", entry.getAlternateLink()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			writer.endElement(LINK);
			if (entry.getContentSourceUrl() != null) {
				writer.startElement("content", "type", entry.getContentType(), "src", entry.getContentSourceUrl()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				writer.startElement("content", "type", entry.getContentType()); //$NON-NLS-1$ //$NON-NLS-2$
				entry.writeContent(writer);
			}
			writer.endElement("content"); //$NON-NLS-1$
			writer.endElement("entry"); //$NON-NLS-1$
		}
		writer.endElement("feed"); //$NON-NLS-1$
		writer.flush();
	}
}
