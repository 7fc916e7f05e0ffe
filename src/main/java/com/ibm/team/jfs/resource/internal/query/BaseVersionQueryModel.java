/*
 * Describes the queryable fields of a version for the repository query layer. ROOT is the shared
 * model, getItemType ties it to the Version item type, and each method wraps one Version getter in
 * a new Field, typed as a string, boolean, date-time or plain field.
 */
package com.ibm.team.jfs.resource.internal.query;

import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.jfs.resource.internal.Version;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.IQueryModel;
import com.ibm.team.repository.common.query.ast.Field;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseVersionQueryModel {

	class VersionQueryModel implements IQueryModel {

		public static final VersionQueryModel ROOT = new VersionQueryModel();

		public IItemType getItemType() {
			return ResourcePackage.eINSTANCE.getVersion();
		}

		public IField configuration() {
			// The configuration and change set are plain fields that hold handles, not strings.
			return new Field((Version v) -> v.getConfiguration());
		}

		public IField changeSet() {
			return new Field((Version v) -> v.getChangeSet());
		}

		public IStringField concept() {
			return new Field((Version v) -> v.getConcept());
		}

		public IStringField version() {
			return new Field((Version v) -> v.getVersion());
		}

		public IStringField storage() {
			return new Field((Version v) -> v.getStorage());
		}

		/**
		 * The three flags read the isIs getters and are typed as boolean fields.
		 */
		public IBooleanField isCurrent() {
			return new Field((Version v) -> v.isIsCurrent());
		}

		public IBooleanField isDeleted() {
			return new Field((Version v) -> v.isIsDeleted());
		}

		public IBooleanField isUnreferenced() {
			return new Field((Version v) -> v.isIsUnreferenced());
		}

		public IDateTimeField creationTime() {
			// Reads the Timestamp stored on the version, which stays null until setCreationTime is
			// called.
			return new Field((Version v) -> v.getCreationTime());
		}
	}
}
