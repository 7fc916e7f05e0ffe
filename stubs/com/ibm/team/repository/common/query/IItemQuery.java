// Stand-in for the team repository server's item query (the server cannot be had here).
package com.ibm.team.repository.common.query;

public interface IItemQuery extends IQuery {

    IFactory FACTORY = ItemQuery::new;
}
