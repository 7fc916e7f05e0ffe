// Stand-in for the team repository server's query predicates (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

/**
 * A condition on an item, given the query's argument values.
 */
public interface IPredicate {

    boolean matches(Object item, Object[] arguments);

    default IPredicate _and(IPredicate other) {
        return (item, arguments) -> matches(item, arguments) && other.matches(item, arguments);
    }

    default IPredicate _or(IPredicate other) {
        return (item, arguments) -> matches(item, arguments) || other.matches(item, arguments);
    }
}
