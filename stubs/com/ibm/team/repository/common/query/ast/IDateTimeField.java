// Stand-in for the team repository server's date query field (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

import java.util.Date;
import java.util.function.IntPredicate;

public interface IDateTimeField extends IField {

    default IPredicate _gt(Object operand) {
        return compare(operand, c -> c > 0);
    }

    default IPredicate _gtOrEq(Object operand) {
        return compare(operand, c -> c >= 0);
    }

    default IPredicate _lt(Object operand) {
        return compare(operand, c -> c < 0);
    }

    default IPredicate _ltOrEq(Object operand) {
        return compare(operand, c -> c <= 0);
    }

    private IPredicate compare(Object operand, IntPredicate test) {
        return (item, arguments) -> {
            Date value = (Date) valueOf(item);
            Date other = (Date) IField.resolve(operand, arguments);
            return value != null && other != null && test.test(Long.compare(value.getTime(), other.getTime()));
        };
    }
}
