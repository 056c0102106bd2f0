/*
 * Passes budget records and approvals to BgControlService and turns each answer into a log line or
 * a KDBizException. requestBudget, returnBudget and closeBudget forward the record, entity name
 * and operation unchanged, while invokeAdjustInterface first flattens the approval's real budget
 * rows into maps. Every path ends in handleAnswer, where a null answer means the service took the
 * call.
 */
package kd.pmgt.pmbs.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;

/**
 * Hands budget records and project approvals to the budget control service (BgControlService).
 * The service's refusal throws KDBizException, which stops the operation.
 */
public class BudgetCtrlHelper {
    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    /**
     * Looks up the approval whose pro field equals the project's pk.
     */
    public static DynamicObject getProjectApproval(DynamicObject project) {
        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectFilter});
    }

    /**
     * No caller passes control false.
     */
    public static void requestBudget(DynamicObject record, String entityName, String operation, boolean control, String msg) {
        handleAnswer(BgControlService.requestBudget(record, entityName, operation), msg);
    }

    public static void returnBudget(DynamicObject record, String entityName, String operation, String msg) {
        handleAnswer(BgControlService.returnBudget(record, entityName, operation), msg);
    }

    public static void closeBudget(DynamicObject record, String entityName, String operation, String msg) {
        handleAnswer(BgControlService.closeBudget(record, entityName, operation), msg);
    }

    /**
     * Hands the approval's real budget rows to the adjust interface.
     */
    public static void invokeAdjustInterface(DynamicObject approval, BudgetCtrlEnum type) {
        // One map per real budget row, in row order, copying item, undertaken amount, org, project
        // number, project id and period.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entry : approval.getDynamicObjectCollection("realbudgetentry")) {
            Map<String, Object> row = new HashMap<>();
            row.put("item", entry.getDynamicObject("realbudgetitem"));
            row.put("amount", entry.getBigDecimal("realundertakeamt"));
            row.put("org", entry.getDynamicObject("realundertakeorg"));
            row.put("pronumber", entry.getString("realpronumber"));
            row.put("proid", entry.getLong("realproid"));
            row.put("period", entry.getDate("realundertakeperiod"));
            rows.add(row);
        }
        // The message names the type, e.g. CLOSE, and is the prefix of both the log line and any
        // exception text.
        String msg = String.format(ResManager.loadKDString("调用预算调整接口“BgControlService.adjustBudget”，调整类型%s：",
                "BudgetCtrlHelper_1", "pmgt-pmbs-servicehelper", new Object[0]), type.name());
        // type.name() is what the service records under the approval's pk, so a close followed by
        // an unclose leaves CLOSE then UNCLOSE.
        handleAnswer(BgControlService.adjustBudget(approval, type.name(), rows), msg);
    }

    /**
     * Logs msg followed by "success" or by the refusal; only a non-null refusal throws, with msg
     * plus refusal as text, so a call with no record yields a message ending in "no budget
     * record".
     */
    private static void handleAnswer(String refusal, String msg) {
        logger.info(msg + (refusal == null ? "success" : refusal));
        if (refusal != null) {
            throw new KDBizException(msg + refusal);
        }
    }
}
