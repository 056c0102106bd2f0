package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plain stand-in for the host platform: a condition "property = value" or "property != value" on
 * the in-memory store. A property may be a path ("project.id"); an object compares by its pk,
 * Boolean.TRUE equals "1", and numbers and strings compare by their text.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> alternatives = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        alternatives.add(filter);
        return this;
    }

    public boolean test(DynamicObject object) {
        Object current = object;
        for (String name : property.split("\\.")) {
            current = current instanceof DynamicObject ? ((DynamicObject) current).get(name) : null;
        }
        boolean match = Objects.equals(text(current), text(value)) == "=".equals(cp);
        for (QFilter alternative : alternatives) {
            match = match || alternative.test(object);
        }
        return match;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }
}
