// Stand-in for the team repository server's data query, which answers rows of selected fields (the server cannot be had here).
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IField;

public interface IDataQuery extends IQuery {

    IFactory FACTORY = ItemQuery::new;

    void select(IField... fields);

    /** A field that, selected, makes the answer one row with the number of matching items. */
    IField count();
}
