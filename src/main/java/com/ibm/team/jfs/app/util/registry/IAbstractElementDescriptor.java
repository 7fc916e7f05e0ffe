package com.ibm.team.jfs.app.util.registry;

/**
 * Describes one configuration element of an extension.
 */
public interface IAbstractElementDescriptor {
}
