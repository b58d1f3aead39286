/*
 * Stand-in for the platform's QFilter: one condition on a property, with the conditions joined
 * into it by and. Operators: =, !=, <, <=, >, >=, in (an array or a collection) and ftlike (one
 * of the field's comma-separated items equals the value). A row without the field equals no value
 * and is unequal to every one.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Joins the other filter into this one.
     * @return this filter
     */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * The stand-in's own: whether the row passes this filter and every one joined into it.
     */
    public boolean test(DynamicObject row) {
        return matches(row.get(property)) && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean matches(Object actual) {
        if (actual == null || value == null) {
            return "!=".equals(cp);
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(item -> item != null && MemoryStore.compare(actual, item) == 0);
        }
        if ("ftlike".equals(cp)) {
            return Arrays.asList(actual.toString().split(",")).contains(value.toString());
        }
        int result = MemoryStore.compare(actual, value);
        switch (cp) {
            case "=":
                return result == 0;
            case "!=":
                return result != 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }
}
