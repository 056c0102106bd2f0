/*
 * Walks through bills of several forms by running operations on them and printing each result with
 * the bill status then held in the store. main first makes two projects and submits three bills of
 * each of three forms, then submits a third-party evaluation before and after its unit is filled
 * in. It then stores a construction stage with its status row and WBS row at 40 percent, an
 * approval with its budget record, and a valid out budget. Last, it drives one status change bill
 * through save, submit, audit and unaudit, printing after each step the stored project, stage and
 * budget figures and the operations the budget service recorded against the budget record.
 */
import bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;

/**
 * A user's part, through the host stand-in's operation runner: two projects, bills of each form,
 * their operations with each result, and what the store and the budget service then hold.
 */
public class Example {
    public static void main(String[] args) {
        // status() saves a status row under the enum's id, so this project points at the row whose
        // number is "02".
        DynamicObject bridge = save(make("bd_project", "number", "P-001", "name", "Bridge", "status", status(ProjectStatusEnum.IN_PROGRESS)));
        DynamicObject road = save(make("bd_project", "number", "P-002", "name", "Road"));
        // For each form, bills -1 and -2 name the same project and -3 names the other one, so each
        // form's submit is tried twice on one project.
        for (String form : new String[]{"pmsc_projecthandover", "pmsc_pro_comp_acc", "pmsc_accounts_audit"}) {
            run("submit", form, make(form, "billno", form + "-1", "project", bridge));
            run("submit", form, make(form, "billno", form + "-2", "project", bridge));
            run("submit", form, make(form, "billno", form + "-3", "project", road));
        }
        // Marked as a third-party evaluation but with no evaluateunit; the same object is
        // submitted again after the unit is set.
        DynamicObject evaluation = make("pmsc_projectevaluation", "billno", "evaluation-1", "project", road, "thirdevaluate", true);
        run("submit", "pmsc_projectevaluation", evaluation);
        evaluation.set("evaluateunit", "City Audit Office");
        run("submit", "pmsc_projectevaluation", evaluation);

        // The stage row's number is "03", the value of CONSTRUCTION; the stage status row and WBS
        // row below both point at it and start at 40.
        DynamicObject stage = save(make("pmbs_projectstage", "number", ProjectStageEnum.CONSTRUCTION.getValue()));
        DynamicObject stageStatus = save(make("pmas_prostatus", "project", bridge, "projectstage", stage,
                "projectstatus", status(ProjectStatusEnum.IN_PROGRESS), "statuspercent", 40));
        DynamicObject wbs = save(make(StageStatusHelper.WBS_SCHEDULE_FORMID, "project", bridge, "projectstage", stage, "schedule", 40));
        // The approval is saved before its budget record because the record's relatebillid holds
        // the approval's pk as text.
        DynamicObject approval = make("pmas_pro_approval", "pro", bridge, "billstatus", "C",
                "budgetcontrolmode", BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue());
        // One real budget row at usedamt 0, the figure printed after each step.
        approval.getDynamicObjectCollection("realbudgetentry").addNew().set("usedamt", 0);
        save(approval);
        DynamicObject record = make("pmco_budgetrecord", "relatebillid", approval.getPkValue().toString(), "billstatus", "C", "isvalid", true);
        record.getDynamicObjectCollection("realbudgetentry").addNew().set("usedamt", 0);
        save(record);
        save(make("pmas_outbudget", "project", bridge, "sourcetype", BudgetSourceTypeEnum.OUT.getValue(), "billstatus", "C", "isvalid", true));

        // The figures agree: the budgetentry amount of 100 equals budgetbalance, and the split
        // row's remaining 60 plus used 40 also make 100, with the 60 equal to returnbalance.
        DynamicObject bill = make("pmsc_projectexecstatus", "billno", "execstatus-1", "project", bridge,
                "prestatus", status(ProjectStatusEnum.IN_PROGRESS), "newstatus", status(ProjectStatusEnum.FINANCIAL_CLOSE),
                "budgetbalance", 100, "returnbalance", 60);
        bill.getDynamicObjectCollection("budgetentry").addNew().set("amount", 100);
        DynamicObject split = bill.getDynamicObjectCollection("budgetsplitentry").addNew();
        split.set("splitremindamt", 60);
        split.set("splitusedamt", 40);
        // The stage row moves the construction stage from in progress to completed and its percent
        // from 40 to 100.
        DynamicObject stageEntry = bill.getDynamicObjectCollection("entryentity").addNew();
        stageEntry.set("projectstage", stage);
        stageEntry.set("stageprestatus", status(ProjectStatusEnum.IN_PROGRESS));
        stageEntry.set("stagenewstatus", status(ProjectStatusEnum.COMPLETED));
        stageEntry.set("previouspercent", 40);
        stageEntry.set("latestpercent", 100);
        // The same bill object goes through each operation in this order, so each step acts on
        // what the earlier ones left.
        for (String operation : new String[]{"save", "submit", "audit", "unaudit"}) {
            run(operation, "pmsc_projectexecstatus", bill);
            // Each figure is reloaded from the store by pk rather than read from the objects built
            // above.
            System.out.println("  project status " + stored(bridge).getDynamicObject("status").getString("number")
                    + ", stage status " + stored(stageStatus).getDynamicObject("projectstatus").getString("number")
                    + ", stage percent " + stored(stageStatus).getBigDecimal("statuspercent")
                    + ", WBS schedule " + stored(wbs).getBigDecimal("schedule")
                    + ", used amount " + stored(approval).getDynamicObjectCollection("realbudgetentry").get(0).getBigDecimal("usedamt")
                    + ", budget service took " + BgControlService.getOperations(record.getPkValue()));
        }
    }

    /**
     * properties holds name and value pairs in turn; an odd count makes properties[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a name that is not a String throws ClassCastException.
     */
    private static DynamicObject make(String entityName, Object... properties) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < properties.length; i += 2) {
            object.set((String) properties[i], properties[i + 1]);
        }
        return object;
    }

    /**
     * Returns the first element of the array the save gives back, for the single object passed in.
     */
    private static DynamicObject save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /**
     * Saves a status row whose id is the enum's id as a Long and whose number is its value, e.g.
     * IN_PROGRESS gives id 2 and number "02".
     */
    private static DynamicObject status(ProjectStatusEnum status) {
        return save(make(StageStatusHelper.PROJECT_STATUS_FORMID, "id", Long.valueOf(status.getId()), "number", status.getValue()));
    }

    private static DynamicObject stored(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getEntityName());
    }

    /**
     * Prints the operation result, then the billstatus reloaded from the store, or "none" while
     * the bill has no pk.
     */
    private static void run(String operation, String form, DynamicObject bill) {
        System.out.println(operation + " " + bill.getString("billno") + ": "
                + OperationServiceHelper.executeOperate(operation, form, new DynamicObject[]{bill})
                + "; stored billstatus " + (bill.getPkValue() == null ? "none" : stored(bill).getString("billstatus")));
    }
}
