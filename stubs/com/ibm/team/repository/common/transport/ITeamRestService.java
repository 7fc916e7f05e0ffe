// Stand-in for the team repository server's REST service contract (the server cannot be had here).
package com.ibm.team.repository.common.transport;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host calls these with the path after the service's own segment, without a leading slash.
 */
public interface ITeamRestService {

    void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
