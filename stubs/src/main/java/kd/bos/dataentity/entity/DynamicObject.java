/*
 * Stand-in for the platform's DynamicObject: an entity's row of named values. A reference holds
 * either the referenced row or its bare id; a bare id is read from the store under the entity
 * that the schema names for the field.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * A dotted name such as "creditlevel.name" reads through the reference; "x.id" of a bare id is
     * the id itself.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        String refName = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        if ("id".equals(rest) && !(values.get(refName) instanceof DynamicObject)) {
            return values.get(refName);
        }
        DynamicObject ref = getDynamicObject(refName);
        return ref == null ? null : ref.get(rest);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /**
     * An absent number reads as zero, as the platform's typed fields default to it.
     */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        return getBigDecimal(name).longValue();
    }

    public int getInt(String name) {
        return getBigDecimal(name).intValue();
    }

    /**
     * '1', "1" and true read as true.
     */
    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && "1".equals(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String entity = type.getReferences().get(name);
        return entity == null ? null : MemoryStore.find(entity, value);
    }

    /**
     * The stand-in's own: a detached copy with the same values.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
