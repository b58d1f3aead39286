/*
 * The stand-in's own in-memory data store, in place of the platform's database: a table of rows
 * by id for each entity. Rows go in and come out as copies, so a change to a loaded object reaches
 * the store only when it is saved.
 */
package kd.bos.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static Map<String, Map<String, DynamicObject>> tables = new HashMap<>();
    private static long lastId = 100000L;

    /**
     * Stores a copy of each object, a reference of the schema by its id. An object without an id
     * gets the next one first; one with an id replaces the stored row.
     */
    public static DynamicObject[] save(String entity, DynamicObject[] objects) {
        Map<String, DynamicObject> table = tables.computeIfAbsent(entity, name -> new LinkedHashMap<>());
        for (DynamicObject object : objects) {
            if (object.getPkValue() == null || "0".equals(object.getPkValue().toString())) {
                object.set("id", ++lastId);
            }
            DynamicObject row = object.copy();
            for (String field : row.getDataEntityType().getReferences().keySet()) {
                if (row.get(field) instanceof DynamicObject) {
                    row.set(field, row.getDynamicObject(field).getPkValue());
                }
            }
            table.put(row.getPkValue().toString(), row);
        }
        return objects;
    }

    /**
     * @return copies of the rows that pass every filter, sorted by orderBy ("field [desc], ...")
     */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : tables.getOrDefault(entity, Collections.emptyMap()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                rows.add(row.copy());
            }
        }
        if (orderBy != null) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> byField = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
            }
            rows.sort(order);
        }
        return rows;
    }

    /**
     * @return a copy of the row with that id, or null
     */
    public static DynamicObject find(String entity, Object id) {
        DynamicObject row = tables.getOrDefault(entity, Collections.emptyMap()).get(String.valueOf(id));
        return row == null ? null : row.copy();
    }

    /**
     * Compares two values as the database does: a reference by its id, two numbers (also in text)
     * as numbers, two dates as dates, anything else as text, and true and false as '1' and '0'.
     * Null comes first.
     */
    public static int compare(Object a, Object b) {
        Object left = plain(a);
        Object right = plain(b);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (isNumber(left) && isNumber(right)) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return left.toString().compareTo(right.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * @return the tables as they are now, for a transaction to put back
     */
    public static Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    public static void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /**
     * Empties every table, so that a test starts from no data.
     */
    public static void clear() {
        tables = new HashMap<>();
    }
}
