/*
 * Drives project status change bills through save, submit, audit, unaudit and unsubmit, and checks
 * their messages, the project, stage and WBS figures left in the store, and what the budget
 * service recorded. Each test builds its own project at IN_PROGRESS with a construction stage row
 * and WBS row at 40, then adds the approvals, budget records, out budgets and total budget rows it
 * needs. bill() makes a bill that passes the balance checks, moving the project to FINANCIAL_CLOSE
 * and the stage to COMPLETED at 100 percent; tests change single fields to break one check at a
 * time.
 */
package kd.pmgt.pmsc.opplugin;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum.CONTROLANDADJUST;
import static kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum.CONTROLANDOCCUPY;
import static kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum.NOTCONTROL;
import static kd.pmgt.pmbs.common.enums.ProjectStatusEnum.COMPLETED;
import static kd.pmgt.pmbs.common.enums.ProjectStatusEnum.FINANCIAL_CLOSE;
import static kd.pmgt.pmbs.common.enums.ProjectStatusEnum.IN_PROGRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;

public class ProjectExecStatusTest extends PluginTestCase {
    private static final String FORM = "pmsc_projectexecstatus";
    private static final String OUT = BudgetSourceTypeEnum.OUT.getValue();
    /**
     * JUnit creates a new instance for each test method, so every test gets a new project and
     * stage.
     */
    private final DynamicObject project = save(object("bd_project", "status", status(IN_PROGRESS)));
    private final DynamicObject stage = save(object("pmbs_projectstage", "number", ProjectStageEnum.CONSTRUCTION.getValue()));

    /**
     * Runs before each test, so the stage status row and WBS row point at this instance's project
     * and stage.
     */
    @Before
    public void stageRows() {
        save(object("pmas_prostatus", "project", project, "projectstage", stage, "projectstatus", status(IN_PROGRESS), "statuspercent", 40));
        save(object(StageStatusHelper.WBS_SCHEDULE_FORMID, "project", project, "projectstage", stage, "schedule", 40));
    }

    @Test
    public void saveAndSubmitCheckOpenBillsAndBalances() {
        approval(project, CONTROLANDOCCUPY);
        save(object("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", OUT));
        DynamicObject bill = bill(project);
        assertTrue(run("save", FORM, bill).isSuccess());
        // A second new bill on the project is refused while the first saved one is still
        // unaudited.
        assertEquals(singletonList("存在未审核的项目状态变更单，无法再次变更状态。"), run("save", FORM, bill(project)).getMessages());
        // budgetbalance 90 breaks the first total check; back at 100, returnbalance 50 falls short
        // of the split row's remaining 60 and breaks the second; 60 passes.
        bill.set("budgetbalance", 90);
        assertEquals(singletonList("总预算余额与返还余额合计不符，请调整后再提交。"), run("submit", FORM, bill).getMessages());
        bill.set("budgetbalance", 100);
        bill.set("returnbalance", 50);
        assertEquals(singletonList("预算剩余金额合计值必须等于可返还金额。"), run("submit", FORM, bill).getMessages());
        bill.set("returnbalance", 60);
        assertTrue(run("submit", FORM, bill).isSuccess());
    }

    @Test
    public void submitChecksEveryBillOfABatch() {
        DynamicObject other = save(object("bd_project"));
        for (DynamicObject eachProject : asList(project, other)) {
            approval(eachProject, CONTROLANDOCCUPY);
            save(object("pmas_totalbudgetctrl", "tproject", eachProject, "tbudgettype", OUT));
        }
        DynamicObject first = bill(project);
        DynamicObject second = bill(other);
        first.set("returnbalance", 50);
        second.set("returnbalance", 50);
        // Both bills fail the return check, and two messages show the batch reports each bill
        // rather than stopping at the first.
        assertEquals(2, run("submit", FORM, first, second).getMessages().size());
    }

    @Test
    public void auditToFinancialCloseExecutesAndClosesTheBudgetAndMovesStatuses() {
        // The record is tied to the approval through relatebillid, so the service's operations are
        // read under the record's pk.
        DynamicObject record = budgetRecord(approval(project, CONTROLANDOCCUPY));
        submitAndAudit(bill(project));
        // Audit to financial close is expected to call the service twice, auditclose then
        // auditclosereturn.
        assertEquals(asList("auditclose", "auditclosereturn"), BgControlService.getOperations(record.getPkValue()));
        assertStatuses(FINANCIAL_CLOSE, COMPLETED, 100);
    }

    @Test
    public void unauditReturnsAndReoccupiesTheBudgetAndRestoresStatuses() {
        DynamicObject record = budgetRecord(approval(project, CONTROLANDOCCUPY));
        DynamicObject bill = submitAndAudit(bill(project));
        assertTrue(run("unaudit", FORM, bill).isSuccess());
        // Unaudit appends unauditclose and submitoccupy after the two audit calls, and the
        // statuses return to in progress at 40.
        assertEquals(asList("auditclose", "auditclosereturn", "unauditclose", "submitoccupy"),
                BgControlService.getOperations(record.getPkValue()));
        assertStatuses(IN_PROGRESS, IN_PROGRESS, 40);
    }

    @Test
    public void controlAndAdjustClosesWithTheSplitRowsAndUncloses() {
        // Control-and-adjust mode needs no budget record; the calls are recorded under the
        // approval's pk.
        DynamicObject approval = approval(project, CONTROLANDADJUST);
        DynamicObject bill = submitAndAudit(bill(project));
        List<Map<String, Object>> rows = BgControlService.getAdjustRows(approval.getPkValue());
        assertEquals(1, rows.size());
        // The single adjust row carries 60 and P-1, the split row's remaining amount and project
        // number.
        assertEquals(0, new BigDecimal(60).compareTo((BigDecimal) rows.get(0).get("amount")));
        assertEquals("P-1", rows.get(0).get("pronumber"));
        assertTrue(run("unaudit", FORM, bill).isSuccess());
        assertEquals(asList("CLOSE", "UNCLOSE"), BgControlService.getOperations(approval.getPkValue()));
    }

    @Test
    public void auditWithoutABudgetRecordFailsAndKeepsTheProjectStatus() {
        approval(project, CONTROLANDOCCUPY);
        DynamicObject bill = bill(project);
        assertTrue(run("submit", FORM, bill).isSuccess());
        List<String> messages = run("audit", FORM, bill).getMessages();
        // With no budget record the service refuses, and the audit message ends with its reason;
        // the project keeps status "02".
        assertTrue(messages.get(0).endsWith("no budget record"));
        assertEquals(IN_PROGRESS.getValue(), stored("bd_project", "id").getDynamicObject("status").getString("number"));
    }

    @Test
    public void withoutAnApprovalAuditMovesPercentsAndOnlyTheNewestBillUnaudits() {
        // With no approval, audit still moves the statuses and percents.
        DynamicObject bill = submitAndAudit(bill(project));
        assertStatuses(FINANCIAL_CLOSE, COMPLETED, 100);
        // Once the first bill is audited a new one may be saved, after which the older bill's
        // unaudit is refused, the message led by its billno S-1.
        assertTrue(run("save", FORM, bill(project)).isSuccess());
        assertEquals(singletonList("S-1：存在新版本的项目状态变更单，不允许反审核。"), run("unaudit", FORM, bill).getMessages());
    }

    @Test
    public void budgetSplitWritesUsedAmountsToTheApprovalAndResetsThem() {
        // Submit writes the split row's used 40 into usedamt of both the approval and its record,
        // and unsubmit sets both back to 0.
        DynamicObject approval = approval(project, CONTROLANDOCCUPY);
        DynamicObject record = budgetRecord(approval);
        outBudget(project, true);
        DynamicObject bill = bill(project);
        assertTrue(run("submit", FORM, bill).isSuccess());
        assertUsedAmount(40, approval, record);
        assertTrue(run("unsubmit", FORM, bill).isSuccess());
        assertUsedAmount(0, approval, record);
    }

    @Test
    public void budgetSplitWithSeveralOutBudgetsWritesTheValidOne() {
        approval(project, CONTROLANDOCCUPY);
        // The record is tied to the valid out budget; only it and its record take the 40 and the
        // service calls, while the invalid one stays at 0.
        DynamicObject invalid = outBudget(project, false);
        DynamicObject valid = outBudget(project, true);
        DynamicObject record = budgetRecord(valid);
        submitAndAudit(bill(project));
        assertUsedAmount(40, valid, record);
        assertUsedAmount(0, invalid);
        assertEquals(asList("auditclose", "auditclosereturn"), BgControlService.getOperations(record.getPkValue()));
    }

    @Test
    public void budgetSplitJudgesEachBillOfABatchAlone() {
        // This project has a not-controlled approval and no out budget; in the same batch the
        // other project's record still gets 40, so each bill is judged on its own project.
        DynamicObject uncontrolled = save(object("bd_project"));
        approval(uncontrolled, NOTCONTROL);
        DynamicObject record = budgetRecord(approval(project, CONTROLANDOCCUPY));
        outBudget(project, true);
        DynamicObject[] bills = {bill(uncontrolled), bill(project)};
        assertTrue(run("submit", FORM, bills).isSuccess());
        assertUsedAmount(40, record);
        assertTrue(run("unsubmit", FORM, bills).isSuccess());
        assertUsedAmount(0, record);
    }

    @Test
    public void budgetSplitSkipsOutBudgetsAndApprovalsWithoutAValidRecord() {
        // None of these has a budget record: the first project has two valid out budgets, the
        // second one, and the third an approval left at billstatus "B"; submit and unsubmit must
        // still succeed and leave the approvals at 0.
        approval(project, CONTROLANDOCCUPY);
        outBudget(project, true);
        outBudget(project, true);
        DynamicObject single = save(object("bd_project"));
        DynamicObject approval = approval(single, CONTROLANDOCCUPY);
        outBudget(single, true);
        DynamicObject submitted = save(object("bd_project"));
        DynamicObject submittedApproval = approval(submitted, CONTROLANDOCCUPY);
        submittedApproval.set("billstatus", "B");
        save(submittedApproval);
        outBudget(submitted, true);
        DynamicObject[] bills = {bill(project), bill(single), bill(submitted)};
        assertTrue(run("submit", FORM, bills).isSuccess());
        assertTrue(run("unsubmit", FORM, bills).isSuccess());
        assertUsedAmount(0, approval, submittedApproval);
    }

    /**
     * Saves a status row under the enum's id as a Long, with the enum's value as its number, and
     * returns it.
     */
    private static DynamicObject status(ProjectStatusEnum status) {
        return save(object(StageStatusHelper.PROJECT_STATUS_FORMID, "id", Long.valueOf(status.getId()), "number", status.getValue()));
    }

    /**
     * Saved with billstatus "C" and one real budget row at usedamt 0, the row assertUsedAmount
     * reads.
     */
    private static DynamicObject approval(DynamicObject project, BudgetCtlModeEnum mode) {
        return save(addRow(object("pmas_pro_approval", "pro", project, "billstatus", "C", "budgetcontrolmode", mode.getValue()),
                "realbudgetentry", "usedamt", 0));
    }

    /**
     * relatebillid holds the pk of bill, an approval or an out budget, as text; the record is
     * saved as "C" and valid, with one row at 0.
     */
    private static DynamicObject budgetRecord(DynamicObject bill) {
        return save(addRow(object("pmco_budgetrecord", "relatebillid", bill.getPkValue().toString(), "billstatus", "C", "isvalid", true),
                "realbudgetentry", "usedamt", 0));
    }

    /**
     * valid sets isvalid; every out budget is "C", of source type out and in control-and-occupy
     * mode.
     */
    private static DynamicObject outBudget(DynamicObject project, boolean valid) {
        return save(addRow(object("pmas_outbudget", "project", project, "sourcetype", OUT, "billstatus", "C", "isvalid", valid,
                "budgetcontrolmode", CONTROLANDOCCUPY.getValue()), "realbudgetentry", "usedamt", 0));
    }

    /**
     * Figures chosen to pass both checks: budgetentry 100 equals budgetbalance, split remaining 60
     * equals returnbalance, and remaining plus used 40 is 100.
     */
    private DynamicObject bill(DynamicObject project) {
        DynamicObject bill = object(FORM, "billno", "S-1", "project", project, "prestatus", status(IN_PROGRESS),
                "newstatus", status(FINANCIAL_CLOSE), "budgetbalance", 100, "returnbalance", 60);
        addRow(bill, "budgetentry", "amount", 100);
        addRow(bill, "budgetsplitentry", "splitremindamt", 60, "splitusedamt", 40, "splitpronumber", "P-1");
        return addRow(bill, "entryentity", "projectstage", stage, "stageprestatus", status(IN_PROGRESS),
                "stagenewstatus", status(COMPLETED), "previouspercent", 40, "latestpercent", 100);
    }

    /**
     * Asserts that both steps succeed and returns the same bill for later operations.
     */
    private static DynamicObject submitAndAudit(DynamicObject bill) {
        assertTrue(run("submit", FORM, bill).isSuccess());
        assertTrue(run("audit", FORM, bill).isSuccess());
        return bill;
    }

    /**
     * Loads the one row of entityName whose projectProperty equals this project's pk; with "id"
     * that row is the project itself.
     */
    private DynamicObject stored(String entityName, String projectProperty) {
        return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{new QFilter(projectProperty, "=", project.getPkValue())});
    }

    /**
     * Percents are compared with compareTo so that 100 and 100.00 count as equal, on both the
     * stage row and the WBS row.
     */
    private void assertStatuses(ProjectStatusEnum projectStatus, ProjectStatusEnum stageStatus, int percent) {
        assertEquals(projectStatus.getValue(), stored("bd_project", "id").getDynamicObject("status").getString("number"));
        DynamicObject stageRow = stored("pmas_prostatus", "project");
        assertEquals(stageStatus.getValue(), stageRow.getDynamicObject("projectstatus").getString("number"));
        assertEquals(0, new BigDecimal(percent).compareTo(stageRow.getBigDecimal("statuspercent")));
        assertEquals(0, new BigDecimal(percent).compareTo(stored(StageStatusHelper.WBS_SCHEDULE_FORMID, "project").getBigDecimal("schedule")));
    }

    /**
     * Reloads each object and checks usedamt of its first real budget row, so every object passed
     * must have at least one such row.
     */
    private static void assertUsedAmount(int amount, DynamicObject... objects) {
        for (DynamicObject object : objects) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getEntityName());
            assertEquals(0, new BigDecimal(amount).compareTo(stored.getDynamicObjectCollection("realbudgetentry").get(0).getBigDecimal("usedamt")));
        }
    }
}
