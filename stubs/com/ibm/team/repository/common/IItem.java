// Stand-in for the team repository server's item state (the server cannot be had here).
package com.ibm.team.repository.common;

import java.util.Date;

/**
 * One state of an item: saved states are read-only, changes go through a working copy.
 */
public interface IItem extends IAuditableHandle {

    Date modified();

    IAuditableHandle getPredecessorState();

    boolean isWorkingCopy();

    IItem getWorkingCopy();
}
