package com.ibm.team.jfs.app.xml.atom;

import com.ibm.team.jfs.app.xml.util.XmlWriter;

/**
 * Gives an object the parts of an Atom entry.
 */
public interface IAtomEntryAdapter {

	String getId();

	String getTitle();

	/** The updated time as an XML Schema dateTime. */
	String getUpdated();

	String getSelfLink();

	String getAlternateLink();

	String getContentType();

	/** The URL of the content when it is not written inline, or null. */
	String getContentSourceUrl();

	/** Writes the inline content of the entry. */
	void writeContent(XmlWriter writer);
}
