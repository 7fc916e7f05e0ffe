// Stand-in for the team repository server's query arguments (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

/**
 * A placeholder whose value is bound when the query runs; the index is its place in the argument array.
 */
public interface IInputArg {

    int getIndex();
}
