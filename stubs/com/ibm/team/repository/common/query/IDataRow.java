// Stand-in for the team repository server's data query row (the server cannot be had here).
package com.ibm.team.repository.common.query;

public interface IDataRow {

    String getString(int index);

    boolean getBoolean(int index);

    int getInt(int index);
}
