// Stand-in for the team repository server's handle of an item that keeps its states (the server cannot be had here).
package com.ibm.team.repository.common;

public interface IAuditableHandle extends IItemHandle {
}
