package bgcontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plain stand-in for the budget control service of another cloud, which is not rebuilt. It keeps
 * in memory what each call asked, by the pk of the budget record or approval: the operation, or for
 * an adjust call its type, with the rows it was handed. A call with no record is refused. Each
 * method answers null when it takes the call, else the reason it refuses.
 */
public class BgControlService {
    private static final Map<Object, List<String>> OPERATIONS = new HashMap<>();
    private static final Map<Object, List<Map<String, Object>>> ADJUST_ROWS = new HashMap<>();

    public static String requestBudget(DynamicObject record, String entityName, String operation) {
        return take(record, operation);
    }

    public static String returnBudget(DynamicObject record, String entityName, String operation) {
        return take(record, operation);
    }

    public static String closeBudget(DynamicObject record, String entityName, String operation) {
        return take(record, operation);
    }

    public static String adjustBudget(DynamicObject approval, String type, List<Map<String, Object>> rows) {
        String refusal = take(approval, type);
        if (refusal == null) {
            ADJUST_ROWS.put(approval.getPkValue(), rows);
        }
        return refusal;
    }

    public static List<String> getOperations(Object pk) {
        return OPERATIONS.getOrDefault(pk, new ArrayList<>());
    }

    public static List<Map<String, Object>> getAdjustRows(Object pk) {
        return ADJUST_ROWS.get(pk);
    }

    private static String take(DynamicObject record, String operation) {
        if (record == null) {
            return "no budget record";
        }
        OPERATIONS.computeIfAbsent(record.getPkValue(), key -> new ArrayList<>()).add(operation);
        return null;
    }
}
