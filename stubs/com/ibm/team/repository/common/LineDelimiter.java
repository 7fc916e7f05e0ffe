// Stand-in for the team repository server's line delimiters of stored content (the server cannot be had here).
package com.ibm.team.repository.common;

public enum LineDelimiter {
    LINE_DELIMITER_NONE
}
