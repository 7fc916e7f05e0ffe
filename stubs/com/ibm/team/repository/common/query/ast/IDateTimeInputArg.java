// Stand-in for the team repository server's date argument of a query (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

public interface IDateTimeInputArg extends IInputArg {
}
