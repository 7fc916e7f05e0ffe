// Stand-in for the team repository server's query model root (the server cannot be had here).
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItemType;

/**
 * The root of a query model: the type of the items a query over it looks at.
 */
public interface IQueryModel {

    IItemType getItemType();
}
