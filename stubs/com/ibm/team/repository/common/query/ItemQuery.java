// Stand-in for the team repository server's query engine (the server cannot be had here).
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.query.ast.Field;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An item or data query over the current states of the model's item type.
 */
public class ItemQuery implements IItemQuery, IDataQuery {

    private static final IField COUNT = new Field(item -> null);

    private final IQueryModel model;
    private IPredicate filter = (item, arguments) -> true;
    private int argumentCount;
    private int resultLimit;
    private Comparator<IItem> order;
    private IField[] selected = {};

    public ItemQuery(IQueryModel model) {
        this.model = model;
    }

    public IQueryModel getModel() {
        return model;
    }

    public void filter(IPredicate predicate) {
        IPredicate previous = filter;
        filter = (item, arguments) -> previous.matches(item, arguments) && predicate.matches(item, arguments);
    }

    private int nextArgument() {
        return argumentCount++;
    }

    public IInputArg newStringArg() {
        int index = nextArgument();
        return () -> index;
    }

    public IDateTimeInputArg newDateTimeArg() {
        int index = nextArgument();
        return () -> index;
    }

    public IInputArg newItemHandleArg() {
        int index = nextArgument();
        return () -> index;
    }

    public void setResultLimit(int limit) {
        resultLimit = limit;
    }

    public void orderByAsc(IField field) {
        addOrder(field, false);
    }

    public void orderByDsc(IField field) {
        addOrder(field, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addOrder(IField field, boolean descending) {
        Comparator<IItem> next = Comparator.comparing(item -> (Comparable) IField.comparable(field.valueOf(item)));
        if (descending)
            next = next.reversed();
        order = order == null ? next : order.thenComparing(next);
    }

    public void select(IField... fields) {
        selected = fields;
    }

    public IField count() {
        return COUNT;
    }

    /** The items that match, in order, at most the result limit. */
    public List<IItem> run(List<IItem> items, Object[] arguments) {
        // Filter, order and limit run in Java over the items handed in here, whereas the server's
        // query service translates a query into a database query.
        List<IItem> matches = new ArrayList<IItem>();
        for (IItem item : items) {
            if (filter.matches(item, arguments))
                matches.add(item);
        }
        if (order != null)
            matches.sort(order);
        if (resultLimit > 0 && matches.size() > resultLimit)
            return new ArrayList<IItem>(matches.subList(0, resultLimit));
        return matches;
    }

    /** The selected fields of each match, or one row with their number when count() is selected. */
    public List<Object[]> rows(List<IItem> items, Object[] arguments) {
        List<IItem> matches = run(items, arguments);
        List<Object[]> rows = new ArrayList<Object[]>();
        if (selected.length == 1 && selected[0] == COUNT) {
            rows.add(new Object[] {matches.size()});
            return rows;
        }
        for (IItem item : matches) {
            Object[] row = new Object[selected.length];
            for (int i = 0; i < row.length; i++)
                row[i] = selected[i].valueOf(item);
            rows.add(row);
        }
        return rows;
    }
}
