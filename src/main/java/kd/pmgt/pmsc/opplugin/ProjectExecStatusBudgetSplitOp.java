/*
 * Writes the amounts from a bill's budget split rows into the used amounts of its project's budget
 * on submit or audit, and sets them back to zero on unsubmit or unaudit. For each bill,
 * beginOperationTransaction resolves the project and checks the control mode of its project
 * approval. It then calls getOutBudgetArr to fetch the project's out budgets. With more than one
 * out budget, the first one loaded is updated; with exactly one, the project approval itself is
 * updated. In both cases the matching valid budget record in status C is updated row by row
 * alongside it, and both objects are saved.
 */
package kd.pmgt.pmsc.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import kd.pmgt.pmsc.opplugin.base.AbstractPmscOperationServicePlugin;

public class ProjectExecStatusBudgetSplitOp extends AbstractPmscOperationServicePlugin {
    /**
     * Field key of the budget control mode. It is read from the project approval and, on the
     * reversing path, also from the out budget or approval about to be cleared.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the per-row split amount and the project so both are present on the entities passed
        // to beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("splitusedamt");
        fieldKeys.add("project");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Status C filter shared by the budget record and project approval lookups of both paths.
        // getOutBudgetArr builds its own, wider filter.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // Submit and audit copy split amounts into the budget. The unsubmit and unaudit branch
        // below zeroes them, and any other operation key changes nothing.
        if (StringUtils.equals("submit", operationKey) || StringUtils.equals("audit", operationKey)) {
            for (DynamicObject dynamicObject : dataEntities) {
                //获取项目，若非管控并占用模式，跳过该单据
                DynamicObject project = dynamicObject.getDynamicObject("project");
                // A bill without a project has no budget to update and is skipped.
                if (project == null) {
                    continue;
                }

                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                // When an approval is found, any mode other than control-and-occupy skips the
                // bill. When none is found, the bill still goes on to the out budget lookup.
                if(projectApproval!=null) {
                    String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                    if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                        continue;
                    }
                }

                // Split rows are matched to budget rows by position: row i here feeds row i of
                // each realbudgetentry collection below.
                DynamicObjectCollection budgetSplitEntryCol = dynamicObject.getDynamicObjectCollection("budgetsplitentry");

                //获取项目下的外部预算
                DynamicObject[] outBudgetArr = getOutBudgetArr(project);
                // A null result skips the bill. An empty array matches neither branch below, so
                // nothing is written for that bill.
                if (outBudgetArr == null) {
                    continue;
                } else if (outBudgetArr.length > 1) {
                    //增补
                    DynamicObject outBudget = outBudgetArr[0];
                    // getOutBudgetArr sorts by isvalid descending, so index 0 is a valid out
                    // budget whenever the project has one.
                    DynamicObjectCollection outBudgetRealBudgetEntry = outBudget.getDynamicObjectCollection("realbudgetentry");
                    QFilter relateBillFilter = new QFilter("relatebillid", "=", outBudget.getPkValue().toString());
                    QFilter validFilter = new QFilter("isvalid", "=", Boolean.TRUE);
                    // The budget record for this out budget is matched by the out budget's key, as
                    // a string, in relatebillid, limited to status C and isvalid true. If none is
                    // found, the out budget is left unchanged.
                    DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "realbudgetentry,usedamt", new QFilter[]{relateBillFilter, statusFilter, validFilter});
                    if (budgetRecord == null) {
                        continue;
                    }
                    DynamicObjectCollection budgetRealEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");

                    // Example: split rows with splitusedamt 100 and 40 set usedamt to 100 and 40
                    // on rows 0 and 1 of both the out budget and the record. Rows past the split
                    // count keep their old values. Each realbudgetentry needs at least as many
                    // rows as there are split rows.
                    for (int i = 0; i < budgetSplitEntryCol.size(); i++) {
                        outBudgetRealBudgetEntry.get(i).set("usedamt", budgetSplitEntryCol.get(i).get("splitusedamt"));
                        budgetRealEntry.get(i).set("usedamt", budgetSplitEntryCol.get(i).get("splitusedamt"));
                    }
                    SaveServiceHelper.save(new DynamicObject[]{outBudget});
                    SaveServiceHelper.save(new DynamicObject[]{budgetRecord});

                } else if (outBudgetArr.length == 1) {
                    // With a single out budget, the amounts go to the project approval instead,
                    // loaded by project key in status C. A missing approval skips the bill.
                    DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "realbudgetentry,usedamt", new QFilter[]{new QFilter("pro", "=", project.getPkValue()), statusFilter});
                    if (proApproval == null) {
                        continue;
                    }
                    DynamicObjectCollection proAppRealBudgetEntry = proApproval.getDynamicObjectCollection("realbudgetentry");
                    QFilter relateBillFilter = new QFilter("relatebillid", "=", proApproval.getPkValue().toString());
                    QFilter validFilter = new QFilter("isvalid", "=", Boolean.TRUE);
                    DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "realbudgetentry,usedamt", new QFilter[]{relateBillFilter, statusFilter, validFilter});
                    if (budgetRecord == null) {
                        continue;
                    }
                    DynamicObjectCollection budgetRealEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");

                    // The same positional copy as above, applied to the approval's rows and its
                    // budget record.
                    for (int i = 0; i < budgetSplitEntryCol.size(); i++) {
                        proAppRealBudgetEntry.get(i).set("usedamt", budgetSplitEntryCol.get(i).get("splitusedamt"));
                        budgetRealEntry.get(i).set("usedamt", budgetSplitEntryCol.get(i).get("splitusedamt"));
                    }

                    SaveServiceHelper.save(new DynamicObject[]{proApproval});
                    SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
                }
            }
        } else if (StringUtils.equals("unsubmit", operationKey) || StringUtils.equals("unaudit", operationKey)) {
            // Reverses the submit path with the same lookups, but writes zero instead of the split
            // amount.
            for (DynamicObject dynamicObject : dataEntities) {
                //获取项目，若非管控并占用模式，跳过该单据
                DynamicObject project = dynamicObject.getDynamicObject("project");
                if (project == null) {
                    continue;
                }

                DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                // The empty default makes a missing project approval fail the mode check, so
                // unsubmit skips the bill where submit would go on.
                String budgetControlMode = "";
                if(projectApproval!=null) {
                    budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                }

                if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                    continue;
                }

                DynamicObjectCollection budgetSplitEntryCol = dynamicObject.getDynamicObjectCollection("budgetsplitentry");

                //获取项目下的外部预算
                DynamicObject[] outBudgetArr = getOutBudgetArr(project);
                if (outBudgetArr == null) {
                    continue;
                } else if (outBudgetArr.length > 1) {
                    //增补
                    DynamicObject outBudget = outBudgetArr[0];
                    // Unlike the submit path, the chosen out budget's own mode is checked too. An
                    // approval in control-and-occupy mode paired with an out budget in another
                    // mode leaves that out budget and its record untouched.
                    budgetControlMode = outBudget.getString(BUDGET_CONTROL_MODE);
                    if (!StringUtils.equals(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue(), budgetControlMode)) {
                        continue;
                    }
                    DynamicObjectCollection outBudgetRealBudgetEntry = outBudget.getDynamicObjectCollection("realbudgetentry");
                    QFilter relateBillFilter = new QFilter("relatebillid", "=", outBudget.getPkValue().toString());
                    QFilter validFilter = new QFilter("isvalid", "=", Boolean.TRUE);
                    DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "realbudgetentry,usedamt", new QFilter[]{relateBillFilter, statusFilter, validFilter});
                    if (budgetRecord == null) {
                        continue;
                    }
                    DynamicObjectCollection budgetRealEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");

                    for (int i = 0; i < budgetSplitEntryCol.size(); i++) {
                        // Only the first N rows are zeroed, where N is the bill's split row count.
                        // For example, two split rows clear rows 0 and 1 and leave row 2 as it is.
                        outBudgetRealBudgetEntry.get(i).set("usedamt", 0);
                        budgetRealEntry.get(i).set("usedamt", 0);
                    }

                    SaveServiceHelper.save(new DynamicObject[]{outBudget});
                    SaveServiceHelper.save(new DynamicObject[]{budgetRecord});

                } else if (outBudgetArr.length == 1) {
                    // budgetcontrolmode is added to the loaded fields here because this path
                    // checks the approval's own mode just below.
                    DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "budgetcontrolmode,realbudgetentry,usedamt", new QFilter[]{new QFilter("pro", "=", project.getPkValue()), statusFilter});
                    if (proApproval == null) {
                        continue;
                    }
                    budgetControlMode = proApproval.getString(BUDGET_CONTROL_MODE);
                    if (!StringUtils.equals(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue(), budgetControlMode)) {
                        continue;
                    }
                    DynamicObjectCollection proAppRealBudgetEntry = proApproval.getDynamicObjectCollection("realbudgetentry");
                    QFilter relateBillFilter = new QFilter("relatebillid", "=", proApproval.getPkValue().toString());
                    QFilter validFilter = new QFilter("isvalid", "=", Boolean.TRUE);
                    DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "realbudgetentry,usedamt", new QFilter[]{relateBillFilter, statusFilter, validFilter});
                    if (budgetRecord == null) {
                        continue;
                    }
                    DynamicObjectCollection budgetRealEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");

                    // The same zeroing, applied to the approval's rows and its budget record.
                    for (int i = 0; i < budgetSplitEntryCol.size(); i++) {
                        proAppRealBudgetEntry.get(i).set("usedamt", 0);
                        budgetRealEntry.get(i).set("usedamt", 0);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{proApproval});
                    SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
                }
            }
        }
    }

    private DynamicObject[] getOutBudgetArr(DynamicObject project) {
        // Fetches the project's out budgets whose source type is OUT and whose status is B or C.
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // B or C here, while the caller's filter admits only C, so out budgets in status B still
        // count toward the one-or-many choice.
        QFilter statusFilter = new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "B"));
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());

        // Sorting by isvalid descending puts valid out budgets first, which is the one the
        // many-budget branches take.
        return BusinessDataServiceHelper.load("pmas_outbudget", "budgetcontrolmode,realbudgetentry,usedamt", new QFilter[]{sourceTypeFilter, statusFilter, proFilter}, "isvalid desc");
    }
}
