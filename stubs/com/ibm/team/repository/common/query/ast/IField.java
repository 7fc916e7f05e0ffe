// Stand-in for the team repository server's query model fields (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.IItemHandle;

import java.util.Date;
import java.util.Objects;

/**
 * A field of a query model. An operand is a value or an argument; handles compare by item id and
 * dates by their time.
 */
public interface IField {

    Object valueOf(Object item);

    default IPredicate _eq(Object operand) {
        return (item, arguments) -> Objects.equals(comparable(valueOf(item)), comparable(resolve(operand, arguments)));
    }

    static Object resolve(Object operand, Object[] arguments) {
        return operand instanceof IInputArg ? arguments[((IInputArg) operand).getIndex()] : operand;
    }

    static Object comparable(Object value) {
        if (value instanceof IItemHandle)
            return ((IItemHandle) value).getItemId();
        if (value instanceof Date)
            return ((Date) value).getTime();
        return value;
    }
}
