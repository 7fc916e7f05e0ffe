// Stand-in for the team repository server's stored content (the server cannot be had here).
package com.ibm.team.repository.common;

public interface IContent {

    String getContentType();
}
