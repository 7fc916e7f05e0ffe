/*
 * Contract for reading a contributor from a text stream in a given media type, either as a new
 * user or onto an existing working copy with its details. FACTORY picks the implementation from
 * the media type after removing any parameters. Saving is handed to an optional
 * IDeserializerSaveHelper, which is null when the one-argument factory method is used.
 */
package com.ibm.team.jfs.users.service.serialize.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.Reader;

public interface IUserDeserializer {

	/**
	 * Object used by the de-serializer to persist data if-needed
	 */
	public interface IDeserializerSaveHelper {
		IContributor saveContributor(IContributor modifiedContributor) throws TeamRepositoryException;

		IContributor setContributorDetails(IContributorHandle handle, IContributorDetails modified) throws TeamRepositoryException;
	}

	interface Factory {

		/**
		 * Creates a new user de-serializer for the input mediaType, with a
		 * helper used for persisting changes.
		 */
		IUserDeserializer newInstance(String mediaType, IDeserializerSaveHelper saveHelper);

		/**
		 * Creates a new user de-serializer for the input mediaType
		 */
		IUserDeserializer newInstance(String mediaType);

	}

	final static Factory FACTORY = new Factory() {
		public IUserDeserializer newInstance(String mediaType) {
			// The one-argument form delegates with a null helper.
			return newInstance(mediaType, null);
		}

		public IUserDeserializer newInstance(String mediaType, IDeserializerSaveHelper saveHelper) {

			if (mediaType == null) throw new IllegalArgumentException("acceptHeader must not be null");

			String mt = stripParameters(mediaType);

			// Only RDF/XML is handled, matched without regard to case; the stripped type is what
			// the deserializer keeps.
			if ("application/rdf+xml".equalsIgnoreCase(mt)) return new RDFDeserializer(mt, saveHelper);

			// The message shows the media type as given, parameters included.
			throw new UnsupportedOperationException(String.format("Unsupported mediaType: %s", mediaType));

		}

		private String stripParameters(String mediaType) {
			if (mediaType.contains(";")) {
				// Keeps the text before the first ';' with no trimming, so
				// "application/rdf+xml;charset=UTF-8" gives "application/rdf+xml", but a space
				// before the ';' is kept and the match fails.
				return mediaType.substring(0, mediaType.indexOf(';'));
			}
			return mediaType;
		}

	};

	IContributor deserializeNewUser(Reader reader) throws SerializeException, TeamRepositoryException;

	IContributor deserializeWorkingCopy(IContributor workingCopy, IContributorDetails details, Reader reader) throws SerializeException, TeamRepositoryException;

	String getMediaType();

}
