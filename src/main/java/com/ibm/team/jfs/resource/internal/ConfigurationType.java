package com.ibm.team.jfs.resource.internal;

/**
 * The kinds of configuration, by value: 0 workspace, 1 snapshot, 2 open change set, 3 completed
 * change set, 4 committed change set.
 */
public enum ConfigurationType {

	WORKSPACE_LITERAL(0, "workspace"), //$NON-NLS-1$
	SNAPSHOT_LITERAL(1, "snapshot"), //$NON-NLS-1$
	CHANGE_SET_OPEN_LITERAL(2, "changeSetOpen"), //$NON-NLS-1$
	CHANGE_SET_COMPLETE_LITERAL(3, "changeSetComplete"), //$NON-NLS-1$
	CHANGE_SET_COMMITTED_LITERAL(4, "changeSetCommitted"); //$NON-NLS-1$

	private final int value;
	private final String literal;

	ConfigurationType(int value, String literal) {
		this.value = value;
		this.literal = literal;
	}

	/** The type with that literal, or null. */
	public static ConfigurationType get(String literal) {
		for (ConfigurationType type : values()) {
			if (type.literal.equals(literal))
				return type;
		}
		return null;
	}

	/** The type with that value, or null. */
	public static ConfigurationType get(int value) {
		for (ConfigurationType type : values()) {
			if (type.value == value)
				return type;
		}
		return null;
	}

	public int getValue() {
		return value;
	}

	public String getLiteral() {
		return literal;
	}
}
