/*
 * Builds a Feed from a title, an id and the entry adapters.
 */
package com.ibm.team.jfs.app.xml.atom;

import java.util.List;

public class AtomGenerator {

	public static Feed createFeed(String title, String id, List<IAtomEntryAdapter> entries) {
		return new Feed(title, id, entries);
	}
}
