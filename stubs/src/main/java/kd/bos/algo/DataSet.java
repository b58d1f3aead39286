/*
 * Stand-in for the platform's DataSet: rows read once, front to back.
 */
package kd.bos.algo;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Holds rows in memory read once through next(); copy, filter, select and distinct build a new set
 * from the unread rows without moving this one, and close skips the rest.
 */
public class DataSet implements Iterator<Row> {

    private static final Pattern TERM = Pattern.compile("(\\w+)\\s*(>=|<=|!=|=|<|>|in)\\s*(.+)");
    private static final Pattern LITERAL = Pattern.compile("'([^']*)'");

    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    /**
     * @return the rows not read yet, to be read again
     */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(remaining()));
    }

    /**
     * Keeps the rows that pass every term of an expression such as
     * "field in ('a','b') and day >= '2024-01-31'"; a yyyy-MM-dd text compares as a date.
     */
    public DataSet filter(String expression) {
        List<QFilter> filters = new ArrayList<>();
        // Only and joins terms; values must be single-quoted, else a non-in term finds no literal
        // and fails.
        for (String term : expression.split("\\s+and\\s+")) {
            Matcher matcher = TERM.matcher(term.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("unsupported expression: " + term);
            }
            List<Object> literals = new ArrayList<>();
            Matcher literal = LITERAL.matcher(matcher.group(3));
            while (literal.find()) {
                String text = literal.group(1);
                literals.add(text.matches("\\d{4}-\\d{2}-\\d{2}") ? Date.valueOf(text) : text);
            }
            filters.add(new QFilter(matcher.group(1), matcher.group(2), "in".equals(matcher.group(2)) ? literals : literals.get(0)));
        }
        return new DataSet(remaining().stream().filter(row -> filters.stream().allMatch(filter -> filter.test(row)))
                .collect(Collectors.toList()));
    }

    public DataSet select(String fields) {
        List<DynamicObject> selected = new ArrayList<>();
        for (DynamicObject row : remaining()) {
            DynamicObject values = new DynamicObject(row.getDataEntityType());
            for (String field : fields.split(",")) {
                values.set(field.trim(), row.get(field.trim()));
            }
            selected.add(values);
        }
        return new DataSet(selected);
    }

    public DataSet distinct() {
        Map<String, DynamicObject> unique = new LinkedHashMap<>();
        remaining().forEach(row -> unique.putIfAbsent(row.toString(), row));
        return new DataSet(new ArrayList<>(unique.values()));
    }

    /**
     * Releases the rows; in memory there is nothing more to free.
     */
    public void close() {
        next = rows.size();
    }

    private List<DynamicObject> remaining() {
        return rows.subList(next, rows.size());
    }
}
