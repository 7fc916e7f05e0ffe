// Stand-in for the team repository server's content service (the server cannot be had here).
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IContentService {

    IContent storeContent3(String contentType, String encoding, LineDelimiter delimiter, InputStream in, long length,
            UUID predecessor, HashCode hashCode) throws TeamRepositoryException;

    void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException, IOException;

    String getTemporaryDirectoryPath();
}
