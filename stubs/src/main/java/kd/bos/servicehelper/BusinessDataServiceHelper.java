package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Plain stand-in for the host platform's data service: one in-memory store of objects by entity
 * name and pk. Every load hands out copies, so a change lasts only when it is saved; the field
 * lists are not needed, as a copy carries every field.
 */
public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();
    private static long lastPk;
    private static long lastTime;

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : STORE.getOrDefault(entityName, new HashMap<>()).values()) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(object))) {
                found.add(object.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy) {
        DynamicObject[] found = load(entityName, fields, filters);
        String[] order = orderBy.trim().split("\\s+");
        int direction = order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? -1 : 1;
        Arrays.sort(found, (first, second) -> direction * compare(first.get(order[0]), second.get(order[0])));
        return found;
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] found = load(entityName, null, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject object = STORE.getOrDefault(entityName, new HashMap<>()).get(String.valueOf(pk));
        return object == null ? null : object.copy();
    }

    /** Writes a copy into the store; an object without a pk gets a new one and its createtime. */
    public static void store(DynamicObject object) {
        if (object.getPkValue() == null) {
            object.set("id", ++lastPk);
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            object.set("createtime", new Date(lastTime));
        }
        STORE.computeIfAbsent(object.getEntityName(), key -> new LinkedHashMap<>())
                .put(object.getPkValue().toString(), object.copy());
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object first, Object second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) first).compareTo(second);
    }
}
