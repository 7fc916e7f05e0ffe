/*
 * Subclass of ContributorService that overrides all five HTTP handlers and checks one inherited
 * boolean, redirect, on each call. GET and HEAD answer with a 303 and a Location header instead of
 * a body. DELETE, POST and PUT answer 405 and never reach the superclass. When redirect is false,
 * each handler passes the same arguments to the superclass unchanged.
 */
package com.ibm.team.jfs.users.service.internal;

import com.ibm.team.jfs.users.service.IUserService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * While the inherited redirect flag is set, reads are sent to the account resource and writes are
 * refused. Otherwise every call goes straight to ContributorService.
 */
public class UserService extends ContributorService implements IUserService {

	
	@Override
	public void perform_DELETE(String contributorId,	HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (redirect) {
			// The error is sent without calling super, so the contributor is left unchanged while
			// redirect is on.
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} else {
			super.perform_DELETE(contributorId, req, resp);
		}
	}
	
	@Override
	public void perform_GET(String contributorId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (redirect) {
			// Only the headers and status are set here; no body is written, so GET and HEAD get
			// the same empty answer.
			redirectToAccountService(contributorId, req, resp);
		} else {
			super.perform_GET(contributorId, req, resp);
		}
	}
	
	@Override
	public void perform_HEAD(String contributorId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (redirect) {
			redirectToAccountService(contributorId, req, resp);
		} else {
			super.perform_HEAD(contributorId, req, resp);
		}
	}
	
	@Override
	public void perform_POST(String contributorId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (redirect) {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} else {
			super.perform_POST(contributorId, req, resp);
		}
	}
	
	@Override
	public void perform_PUT(String contributorId, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (redirect) {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} else {
			super.perform_PUT(contributorId, req, resp);
		}
	}
	
	private void redirectToAccountService(String userId, HttpServletRequest req, HttpServletResponse resp) {
		
		// The base URL and id are joined as they are, with no slash added and no encoding, so the
		// base must already end with a separator; for example a base ending in "/jts/" and id
		// "bob" give ".../jts/account/bob".
		resp.setHeader("Location", getPublicRepositoryURL() + "account/" + userId);
		// 303 See Other tells the client to fetch the Location with a GET, whatever method it
		// first used.
		resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
	}

}
