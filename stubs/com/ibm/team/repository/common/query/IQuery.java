// Stand-in for the team repository server's queries (the server cannot be had here).
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * Filters are and'ed; arguments are bound in the order they were made; a result limit of 0 is none.
 */
public interface IQuery {

    interface IFactory {
        IQuery newInstance(IQueryModel model);
    }

    void filter(IPredicate predicate);

    IInputArg newStringArg();

    IDateTimeInputArg newDateTimeArg();

    IInputArg newItemHandleArg();

    void setResultLimit(int limit);

    void orderByAsc(IField field);

    void orderByDsc(IField field);
}
