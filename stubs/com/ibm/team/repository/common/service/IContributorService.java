// Stand-in for the team repository server's own contributor service (the server cannot be had here).
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {

    String getURIForContributor(IContributorHandle contributor) throws TeamRepositoryException;

    String getURIForUserId(String userId) throws TeamRepositoryException;

    IContributor saveContributor(IContributor contributor) throws TeamRepositoryException;

    IContributorDetails setContributorDetails(IContributorHandle contributor, IContributorDetails details) throws TeamRepositoryException;

    boolean isCaseSensitiveLoginSupported();
}
