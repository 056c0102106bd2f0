/*
 * Gives the tests short helpers to build objects, add entry rows, save them and run operations,
 * all through the platform's service helpers.
 */
package kd.pmgt.pmsc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Makes data in the host stand-in's store and runs operations through its runner.
 */
abstract class PluginTestCase {
    /**
     * properties alternates names and values; the names must be Strings and the count even.
     */
    static DynamicObject object(String entityName, Object... properties) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < properties.length; i += 2) {
            object.set((String) properties[i], properties[i + 1]);
        }
        return object;
    }

    /**
     * Returns the parent, not the new row, so a call can sit inside save() or be chained as the
     * next call's parent.
     */
    static DynamicObject addRow(DynamicObject parent, String entryName, Object... properties) {
        DynamicObject row = parent.getDynamicObjectCollection(entryName).addNew();
        for (int i = 0; i < properties.length; i += 2) {
            row.set((String) properties[i], properties[i + 1]);
        }
        return parent;
    }

    static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /**
     * Runs one operation over all given bills as a single batch.
     */
    static OperationResult run(String operationKey, String entityNumber, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, bills);
    }
}
