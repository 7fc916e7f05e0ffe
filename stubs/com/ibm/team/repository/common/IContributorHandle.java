// Stand-in for the team repository server's contributor handle (the server cannot be had here).
package com.ibm.team.repository.common;

public interface IContributorHandle extends IAuditableHandle {
}
