/*
 * Describes the queryable fields of a configuration for the repository query layer. ROOT is the
 * shared model, getItemType ties it to the Configuration item type, and each method wraps one
 * getter in a new Field.
 */
package com.ibm.team.jfs.resource.internal.query;

import com.ibm.team.jfs.resource.internal.Configuration;
import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.IQueryModel;
import com.ibm.team.repository.common.query.ast.Field;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseConfigurationQueryModel {

	class ConfigurationQueryModel implements IQueryModel {

		public static final ConfigurationQueryModel ROOT = new ConfigurationQueryModel();

		public IItemType getItemType() {
			return ResourcePackage.eINSTANCE.getConfiguration();
		}

		public IStringField name() {
			return new Field((Configuration c) -> c.getName());
		}

		/** The type's value. */
		public IField type() {
			// Compares by the type's int value, so WORKSPACE_LITERAL reads as 0 and
			// SNAPSHOT_LITERAL as 1. A configuration with no type throws NullPointerException
			// here.
			return new Field((Configuration c) -> c.getType().getValue());
		}

		public IField parent() {
			return new Field((Configuration c) -> c.getParent());
		}

		public IDateTimeField creationTime() {
			return new Field((Configuration c) -> c.getCreationTime());
		}
	}
}
