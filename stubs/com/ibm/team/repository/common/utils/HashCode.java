// Stand-in for the team repository server's content hash (the server cannot be had here).
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-256 digest of a content.
 */
public final class HashCode {

    private final byte[] digest;

    private HashCode(byte[] digest) {
        this.digest = digest;
    }

    public static HashCode createHashCode(InputStream in) throws IOException {
        try {
            DigestInputStream digesting = new DigestInputStream(in, MessageDigest.getInstance("SHA-256")); //$NON-NLS-1$
            digesting.transferTo(java.io.OutputStream.nullOutputStream());
            return new HashCode(digesting.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
