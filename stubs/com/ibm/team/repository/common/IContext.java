// Stand-in for the team repository server's access contexts (the server cannot be had here).
package com.ibm.team.repository.common;

public interface IContext {

    /** The context every user may read. */
    UUID PUBLIC = UUID.generate();
}
