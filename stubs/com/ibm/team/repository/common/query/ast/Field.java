// Stand-in for the team repository server's query model field implementation (the server cannot be had here).
package com.ibm.team.repository.common.query.ast;

import java.util.function.Function;

/**
 * A field read from an item by a function; it offers the operations of every field kind.
 */
public class Field implements IStringField, IBooleanField, IDateTimeField {

    private final Function<Object, Object> reader;

    @SuppressWarnings("unchecked")
    public <T> Field(Function<T, Object> reader) {
        this.reader = (Function<Object, Object>) reader;
    }

    public Object valueOf(Object item) {
        return reader.apply(item);
    }
}
