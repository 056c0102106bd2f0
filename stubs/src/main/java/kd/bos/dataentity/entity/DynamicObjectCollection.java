package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Plain stand-in for the host platform: the rows of an entry, or the rows a query answers.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection();
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
