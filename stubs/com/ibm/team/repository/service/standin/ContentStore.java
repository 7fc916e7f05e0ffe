// Stand-in host: the team repository server's content storage, kept in memory.
package com.ibm.team.repository.service.standin;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentStore implements IContentService {

    private final Map<UUID, byte[]> contents = new ConcurrentHashMap<UUID, byte[]>();

    private static final class Content implements IContent {
        private final UUID id = UUID.generate();
        private final String contentType;

        Content(String contentType) {
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }
    }

    /**
     * The encoding, line delimiter, predecessor and hash code are not used. The bytes live only in
     * this map and are lost when the process ends.
     */
    public IContent storeContent3(String contentType, String encoding, LineDelimiter delimiter, InputStream in, long length,
            UUID predecessor, HashCode hashCode) throws TeamRepositoryException {
        try {
            Content content = new Content(contentType);
            contents.put(content.id, in.readNBytes((int) length));
            return content;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException, IOException {
        byte[] bytes = contents.get(((Content) content).id);
        if (bytes == null)
            throw new TeamRepositoryException("Unknown content"); //$NON-NLS-1$
        out.write(bytes);
    }

    public String getTemporaryDirectoryPath() {
        return new File(System.getProperty("java.io.tmpdir"), "jfs-content").getPath(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
