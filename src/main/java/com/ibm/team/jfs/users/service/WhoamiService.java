/*
 * Answers GET and HEAD by redirecting the current contributor to a per-user URL built from their
 * user ID, and refuses PUT, POST and DELETE with 405. Both read methods share doGetOrHead. It
 * turns the authenticated contributor handle into a full contributor through the repository item
 * service and sets a 302 with a Location header. A null result gives 404, and a repository failure
 * is logged and gives 500.
 */
package com.ibm.team.jfs.users.service;

import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WhoamiService extends TeamRawService implements IWhoamiService {

	/**
	 * The path and request are ignored, so every GET URL handled here yields the same redirect for
	 * a given caller.
	 */
	public void perform_GET(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGetOrHead(response);
	}

	public void perform_HEAD(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGetOrHead(response);
	}

	/**
	 * Write methods are refused outright, without reading the path or body.
	 */
	public void perform_PUT(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void perform_POST(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void perform_DELETE(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * This method should only be called from {@link #perform_GET} or
	 * {@link #perform_HEAD}
	 * 
	 * @param response
	 *            The HTTP response
	 */
	protected void doGetOrHead(HttpServletResponse response) throws IOException {

		IContributor contributor;
		try {
			contributor = getContributorFor(getAuthenticatedContributor());
			if (contributor != null) {
				// The user ID is appended unchanged, so a user ID of "u1" gives a Location of
				// "/jazz/users/u1".
				Http.setLocation(response, new StringBuilder("/jazz/users/").append(contributor.getUserId()).toString()); //$NON-NLS-1$
				response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			} else {
				// Reached when the fetch returns no contributor.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (TeamRepositoryException e) {
			// Only TeamRepositoryException is caught here; an IOException from writing the
			// response propagates to the caller.
			getLog().error("An error occurred retrieving a user.", e); //$NON-NLS-1$
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * This method is responsible for returning the contributor for the given
	 * handle.
	 * 
	 * @param contributorHandle
	 *            The contributor handle
	 * @return The contributor associated with the handle
	 * @throws TeamRepositoryException
	 */
	protected IContributor getContributorFor(IContributorHandle contributorHandle) throws TeamRepositoryException {
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		// COMPLETE requests the full item, and the cast assumes the handle refers to a
		// contributor.
		return (IContributor) itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
	}

}
