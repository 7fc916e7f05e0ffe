// Stand-in for the team repository server's boolean query field (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

public interface IBooleanField extends IField {
}
