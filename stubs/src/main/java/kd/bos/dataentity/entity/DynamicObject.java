package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for the host platform: a bill, base data or entry row as property values by name.
 * The pk is the property "id".
 */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Any property name is accepted, and one never set reads as null, whereas the host platform's
     * object checks names against its entity's properties and throws on an unknown one.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    /** A copy whose entry rows are copied too; references to other objects are kept. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((name, value) -> copy.values.put(name,
                value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
