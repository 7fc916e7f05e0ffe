/*
 * Base for user deserializers that keeps the media type each one handles, fixed when it is built
 * and never null.
 */
package com.ibm.team.jfs.users.service.serialize.internal;

public abstract class AbstractDeserializer implements IUserDeserializer {

	private final String mediaType;

	AbstractDeserializer(String mediaType) {
		if (mediaType == null)
			throw new IllegalArgumentException("mediaType must not be null");
		this.mediaType = mediaType;
	}

	public String getMediaType() {
		return mediaType;
	}

}
