/*
 * Enforces and applies project execution status change bills during save, submit, audit and
 * unaudit. On submit, a validator and the pre-transaction hook reject a bill whose return balance
 * or budget balance does not equal the sum of its entry rows. The pre-transaction hook also blocks
 * a second unaudited change bill for the same project, and allows unaudit only on the project's
 * newest bill. Inside the transaction, auditing a move to financial close settles the budget in
 * one of two ways chosen by the control mode on the project approval: execute-and-close calls on
 * the budget record, or the adjust interface. Unaudit reverses that, and both write stage
 * completion percentages. After the transaction, the project and its stages switch to the bill's
 * new status on audit and back to the previous status on unaudit.
 */
package kd.pmgt.pmsc.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

public class ProjectExecstatusOp extends AbstractOperationServicePlugIn {
    /**
     * Used only by the two budget-record methods, to log a failure before it is rethrown as a
     * business exception.
     */
    private static final Log logger = LogFactory.getLog(ProjectExecstatusOp.class);
    /**
     * Read from the project approval and, when getBillObj picks one, from a valid preliminary
     * budget bill, so both forms must carry this field.
     */
    public final static String BUDGET_CONTROL_MODE = "budgetcontrolmode"; // 项目申请单预算控制方式
    public static final String OUTBUDGET_FORMID = "pmas_outbudget"; // 前期预算单

    /**
     * Lists the fields loaded into the bill objects passed to the later hooks. The split entry's
     * split* fields other than splitremindamt are not listed here, which is why returnBudget
     * reloads the bill before reading them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("newstatus");
        e.getFieldKeys().add("prestatus");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("pmsc_projectexecstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("budgetpronumber");
        e.getFieldKeys().add("budgetproname");
        e.getFieldKeys().add("budgetpro");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("projectstage");
        e.getFieldKeys().add("stageprestatus");
        e.getFieldKeys().add("stagenewstatus");
        e.getFieldKeys().add("previouspercent");
        e.getFieldKeys().add("latestpercent");
        e.getFieldKeys().add("budgetentry");
        e.getFieldKeys().add("budgetout");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("amount");
        e.getFieldKeys().add("budgetbalance");
        e.getFieldKeys().add("undertakeorg");
        e.getFieldKeys().add("entrypronumber");
        e.getFieldKeys().add("entryproid");
        e.getFieldKeys().add("undertakeperiod");
        e.getFieldKeys().add("returnbalance");
        e.getFieldKeys().add("budgetsplitentry");
        e.getFieldKeys().add("splitremindamt");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Checks run per bill. An error is attached to that bill only and does not stop
                // the loop for the others.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String operateKey = getOperateKey();
                // Only submit is checked, so a draft may be saved with a return balance that does
                // not yet match its split rows.
                if ("submit".equals(operateKey)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject data = dataEntity.getDataEntity();
                        DynamicObject project = data.getDynamicObject("project");
                        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
                        // The approval is found through its pro field. A project with no approval
                        // record skips this check entirely.
                        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectFilter});
                        if (approval != null) {
                            String budgetControlMode = approval.getString(BUDGET_CONTROL_MODE);
                            if (!budgetControlMode.equals(BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                                // Sums the remaining amount of every split row. An empty entry
                                // gives ZERO. For example, rows of 300 and 200 give 500, which
                                // returnbalance must then equal.
                                BigDecimal entriesBalance = data.getDynamicObjectCollection("budgetsplitentry")
                                        .stream()
                                        .map(actualBudgetEntry -> actualBudgetEntry
                                                .getBigDecimal("splitremindamt"))
                                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                BigDecimal returnBalance = data.getBigDecimal("returnbalance");
                                Long projectId = project.getLong("id");
                                QFilter tProjectFilter = new QFilter("tproject", "=", projectId);
                                QFilter budgetTypeFilter = new QFilter("tbudgettype", "=",
                                        BudgetSourceTypeEnum.OUT.getValue());
                                // The balance rule applies only when the project has a total
                                // budget control record of the preliminary (OUT) source type.
                                DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle(
                                        "pmas_totalbudgetctrl",
                                        new QFilter[]{budgetTypeFilter, tProjectFilter});
                                // compareTo ignores scale, so 500.00 and 500 count as equal here,
                                // whereas equals would treat them as different.
                                if (totalBudgetCtrl != null && returnBalance.compareTo(entriesBalance) != 0) {
                                    addErrorMessage(dataEntity,
                                            ResManager.loadKDString("预算剩余金额合计值必须等于可返还金额。",
                                                    "ProjectExecstatusOp_15", "pmgt-pmsc-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Operation keys other than save, submit and unaudit pass through with no checks.
        switch (operationKey) {
            case "save":
            case "submit":
                for (DynamicObject object : dataEntities) {
                    // A bill with no project skips both the duplicate-bill check and the balance
                    // check.
                    DynamicObject project = (DynamicObject) object.get("project");
                    if (project != null) {
                        QFilter filter = new QFilter("project", "=", project.getPkValue());
                        // The result includes this bill itself once it has been saved, so it is
                        // excluded by id below.
                        DynamicObjectCollection execStatus = QueryServiceHelper.query("pmsc_projectexecstatus",
                                "id,billno,billstatus", new QFilter[] {filter});
                        if (!execStatus.isEmpty()) {
                            for (DynamicObject status : execStatus) {
                                // Any other change bill for the project that is not yet in the
                                // checked (audited) state blocks the operation. Excluding the
                                // bill's own id lets a draft be saved again. setCancel followed by
                                // return cancels the whole batch, not just this bill.
                                if (!StringUtils.equals(status.getString("billstatus"), StatusEnum.CHECKED.getValue()) &&
                                        !status.get("id").equals(object.getPkValue())) {
                                    e.setCancelMessage(ResManager.loadKDString("存在未审核的项目状态变更单，无法再次变更状态。",
                                            "ProjectExecstatusOp_8", "pmgt-pmsc-opplugin", new Object[0]));
                                    e.setCancel(true);
                                    return;
                                }
                            }
                        }

                        // Submit alone also requires the budget balance to equal the sum of the
                        // budgetentry amounts. For example, a balance of 1000 passes with rows of
                        // 600 and 400 but cancels with 600 and 300. An empty entry sums to zero,
                        // so any nonzero balance cancels.
                        if (StringUtils.equals("submit", operationKey)) {
                            BigDecimal budgetBalance = object.getBigDecimal("budgetbalance");
                            BigDecimal entriesBalance = object.getDynamicObjectCollection("budgetentry")
                                    .stream()
                                    .map(actualBudgetEntry -> actualBudgetEntry
                                            .getBigDecimal("amount"))
                                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            if (budgetBalance.compareTo(entriesBalance) != 0) {
                                e.setCancelMessage(ResManager.loadKDString("总预算余额与返还余额合计不符，请调整后再提交。", "ProjectExecstatusOp_9", "pmgt-pmsc-opplugin", new Object[0]));
                                e.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                break;
            case "unaudit":
                for (DynamicObject object : dataEntities) {
                    DynamicObject project = (DynamicObject) object.get("project");
                    QFilter filter = new QFilter("project.id", "=", project.getPkValue());
                    // Ordering by creation time descending puts the project's newest change bill
                    // at index 0.
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pmsc_projectexecstatus", "id", new QFilter[]{filter}, "createtime desc");
                    // Unaudit is allowed only on the newest bill, so status changes are undone in
                    // reverse order of creation. The message names the offending bill by its
                    // number.
                    if (dynamicObjects.length > 0 && !object.getPkValue().equals(dynamicObjects[0].getPkValue())) {
                        e.setCancelMessage(String.format(ResManager.loadKDString("%s：存在新版本的项目状态变更单，不允许反审核。", "ProjectExecstatusOp_10", "pmgt-pmsc-opplugin", new Object[0]), object.getString("billno")));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                for (DynamicObject dataEntity : dataEntities) {
                    DynamicObject project = dataEntity.getDynamicObject("project");
                    DynamicObject newStatusObj = dataEntity.getDynamicObject("newstatus");
                    // The new status is matched by comparing its primary key, as a string, with
                    // the financial-close id. Budget work happens only for that status.
                    if (newStatusObj != null && ProjectStatusEnum.FINANCIAL_CLOSE.getId().equals(newStatusObj.getPkValue().toString())) {
                        DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                        if (projectApproval != null) {
                            String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                            // In control-and-occupy mode, the budget record tied to the chosen
                            // bill is executed and closed. In control-and-adjust mode, the
                            // approval's real budget rows are rebuilt and the adjust interface is
                            // called with CLOSE. Any other mode makes no budget call.
                            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) { // 预算控制并占用：审核时执行
                                DynamicObject billObj = getBillObj(projectApproval, project);
                                newExecuteOccupyAmount(billObj, "audit");
                            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                                returnBudget(dataEntity, BudgetCtrlEnum.CLOSE);
                            }
                        }
                    }
                    // The stage percentage update below runs for every audited bill, whatever its
                    // new project status.
                    QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
                    DynamicObjectCollection projectStatusEntry = dataEntity.getDynamicObjectCollection("entryentity");
                    if (projectStatusEntry != null && !projectStatusEntry.isEmpty()) {
                        List<DynamicObject> projectStageStatusList = new ArrayList<>();
                        for (DynamicObject projectStatus : projectStatusEntry) {
                            DynamicObject projectStage = projectStatus.getDynamicObject("projectstage");
                            QFilter projectStageFilter = new QFilter("projectstage", "=", projectStage.getPkValue());
                            String selectProperties = String.join(",", "projectstatus", "statuspercent");
                            // Loads only the status and percent of the stage status record for
                            // this project and stage. No null check follows, so such a record is
                            // expected to exist for each stage row.
                            DynamicObject projectStageStatus = BusinessDataServiceHelper.loadSingle("pmas_prostatus", selectProperties, new QFilter[]{projectFilter, projectStageFilter});
                            // Audit writes the row's latest percent, and unaudit writes back its
                            // previous percent. For example, with previous 40 and latest 60, audit
                            // stores 60 and unaudit restores 40.
                            projectStageStatus.set("statuspercent",projectStatus.getBigDecimal("latestpercent"));
                            projectStageStatusList.add(projectStageStatus);
                            // The WBS schedule is updated per row from the modified record before
                            // the batch save below.
                            StageStatusHelper.updateWbsSchedule(project, projectStageStatus);
                        }

                        if (!projectStageStatusList.isEmpty()) {
                            // All stage status records of one bill are saved together in a single
                            // update call.
                            SaveServiceHelper.update(projectStageStatusList.toArray(new DynamicObject[0]));
                        }
                    }
                }
                break;
            case "unaudit":
                for (DynamicObject dataEntity : dataEntities) {
                    DynamicObject project = dataEntity.getDynamicObject("project");
                    DynamicObject newStatusObj = dataEntity.getDynamicObject("newstatus");
                    if (newStatusObj != null && ProjectStatusEnum.FINANCIAL_CLOSE.getId().equals(newStatusObj.getPkValue().toString())) {
                        DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                        if (projectApproval != null) {
                            String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) { // 预算控制并占用：反审核时重新占用
                                DynamicObject billObj = getBillObj(projectApproval, project);
                                // Reverses the audit: the closed amount is returned and then
                                // occupied again.
                                newReoccupyAmount(billObj, "unaudit");
                            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){ // 预算控制并调整：调用调整接口
                                // Rebuilds the approval's real budget rows the same way as audit,
                                // but calls the adjust interface with UNCLOSE.
                                returnBudget(dataEntity, BudgetCtrlEnum.UNCLOSE);
                            }
                        }
                    }
                    QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
                    DynamicObjectCollection projectStatusEntry = dataEntity.getDynamicObjectCollection("entryentity");
                    if (projectStatusEntry != null && !projectStatusEntry.isEmpty()) {
                        List<DynamicObject> projectStageStatusList = new ArrayList<>();
                        for (DynamicObject projectStatus : projectStatusEntry) {
                            DynamicObject projectStage = projectStatus.getDynamicObject("projectstage");
                            QFilter projectStageFilter = new QFilter("projectstage", "=", projectStage.getPkValue());
                            String selectProperties = String.join(",", "projectstatus", "statuspercent");
                            DynamicObject projectStageStatus = BusinessDataServiceHelper.loadSingle("pmas_prostatus", selectProperties, new QFilter[]{projectFilter, projectStageFilter});
                            // Restores the percent captured before the change, mirroring the
                            // latest percent written on audit.
                            projectStageStatus.set("statuspercent",projectStatus.getBigDecimal("previouspercent"));
                            projectStageStatusList.add(projectStageStatus);
                            StageStatusHelper.updateWbsSchedule(project, projectStageStatus);
                        }

                        if (!projectStageStatusList.isEmpty()) {
                            SaveServiceHelper.update(projectStageStatusList.toArray(new DynamicObject[0]));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Chooses whose primary key identifies the budget record. It counts the project's audited
     * (billstatus "C") preliminary budget bills of the OUT source type. With 0 or 1 such bills the
     * project approval is used, and with 2 or more the bill flagged as valid is used.
     */
    private DynamicObject getBillObj(DynamicObject projectApprovalObj, DynamicObject project) {
        DynamicObject billObj = null;
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter budgetTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id",
                new QFilter[] {proFilter, statusFilter, budgetTypeFilter });
        /**
         * 已审核的前期预算单不超过1张时，直接使用项目申请单
         */
        if (proBudgets.length <= 1) {
            billObj = projectApprovalObj;
        } else {
            /**
             * 已审核的前期预算单多于1张时，取有效版本的前期预算单
             */
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            // Loads budgetcontrolmode with the id because both budget methods read the mode from
            // the returned bill. loadSingle returns null when no bill is flagged valid.
            billObj = BusinessDataServiceHelper.loadSingle(OUTBUDGET_FORMID, "id, budgetcontrolmode",
                    new QFilter[] { proFilter, validFilter, budgetTypeFilter });
        }
        return billObj;
    }

    /**
     * 反审核时（预算控制并占用）重新占用：
     * 1）先调用预算返还接口；
     * 2）再调用预算扣减接口做占用。
     */
    private void newReoccupyAmount(DynamicObject billObj, String operate) {
        // The mode is checked again on the chosen bill. When a preliminary budget bill was picked,
        // its own mode decides, and any mode other than control-and-occupy makes this method do
        // nothing.
        String budgetControlMode = billObj.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            try {
                String msg1 = String.format(ResManager.loadKDString("项目状态变更单%1$s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%2$s：", "ProjectExecstatusOp_19", "pmgt-pmsc-opplugin", new Object[0]), operate, "unauditclose");
                /**
                 * 调用返还接口
                 */
                QFilter qFilter = new QFilter("relatebillid", "=", billObj.getPkValue().toString());
                // The budget record is the one whose relatebillid equals the string form of the
                // chosen bill's primary key.
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[] {qFilter});
                // Returning first and then requesting with submitoccupy undoes the
                // execute-and-close done on audit and leaves the amount occupied again, as it was
                // after submit.
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unauditclose", msg1);
                String msg2 = String.format(ResManager.loadKDString("项目状态变更单%1$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%2$s：", "ProjectExecstatusOp_20", "pmgt-pmsc-opplugin", new Object[0]), operate, "submitoccupy");
                /**
                 * 增加占用
                 */
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg2);
            }catch (Exception e) {
                String msg3 = String.format(ResManager.loadKDString("项目状态变更单%1$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%2$s：异常。", "ProjectExecstatusOp_21", "pmgt-pmsc-opplugin", new Object[0]), operate, "submitoccupy");
                // Both the fixed occupy-failure message and the exception's message are logged.
                // Rethrowing as a business exception makes the failure end the operation instead
                // of being swallowed.
                logger.error(msg3);
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 审核时（预算控制并占用）：先调用预算扣减接口做执行，再调用预算关闭接口
     */
    private void newExecuteOccupyAmount(DynamicObject billObj, String operate) {
        String budgetControlMode = billObj.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            try {
                String msg1 = String.format(ResManager.loadKDString("项目状态变更单%1$s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做执行，执行操作%2$s：", "ProjectExecstatusOp_13", "pmgt-pmsc-opplugin", new Object[0]), operate, "auditclose");
                QFilter qFilter = new QFilter("relatebillid", "=", billObj.getPkValue().toString());
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[] {qFilter});
                // Execution comes first under auditclose, and the close under auditclosereturn
                // follows only if that succeeds. An exception from either call skips the rest.
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord",
                        "auditclose", true, msg1);
                String msg2 = String.format(ResManager.loadKDString("项目状态变更单%1$s操作，调用企业绩效云“预算关闭接口“BgControlService.closeBudget”，关闭操作%2$s：", "ProjectExecstatusOp_14", "pmgt-pmsc-opplugin", new Object[0]), operate, "auditclosereturn");
                BudgetCtrlHelper.closeBudget(newBudgetRecord, "pmco_budgetrecord", "auditclosereturn", msg2);
            } catch (Exception e) {
                // Only the exception's message is logged here, unlike the unaudit path, which also
                // logs a fixed context message.
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private void returnBudget(DynamicObject dataEntity, BudgetCtrlEnum type) {
        // 项目状态单据-项目
        DynamicObject project = dataEntity.getDynamicObject("project");
        // 项目申请单
        DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
        // The bill is reloaded in full by primary key because the split item, organisation,
        // project number, project id and period fields are not among the prepared properties. The
        // parameter is reassigned, so all later reads use the stored copy.
        dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmsc_projectexecstatus");
        DynamicObjectCollection currentBudgetEntries = dataEntity.getDynamicObjectCollection("budgetsplitentry");
        // A bill with no split rows leaves the approval's real rows untouched and does not call
        // the adjust interface.
        if (currentBudgetEntries.isEmpty()) {
            return;
        }
        // 重新返写预算投资列表real系列字段
        DynamicObjectCollection budgetOutEntries = projectApproval.getDynamicObjectCollection("realbudgetentry");
        // Clearing before rebuilding makes the real budget entry mirror the split rows exactly.
        // For example, three split rows always yield three real rows, however many existed before.
        budgetOutEntries.clear();
        for (DynamicObject currentEntry : currentBudgetEntries) {
            DynamicObject entry = budgetOutEntries.addNew();
            entry.set("realbudgetitem", currentEntry.getDynamicObject("splitoutitem"));
            // The remaining split amount becomes the real undertaken amount. Its total is the
            // value the submit validator required to equal the return balance.
            entry.set("realundertakeamt", currentEntry.getBigDecimal("splitremindamt"));
            entry.set("realundertakeorg", currentEntry.getDynamicObject("splitundertakeorg"));
            entry.set("realpronumber", currentEntry.getString("splitpronumber"));
            entry.set("realproid", currentEntry.getLong("splitproid"));
            entry.set("realundertakeperiod", currentEntry.getDate("splitundertakeperiod"));
        }
        // The approval, carrying its rebuilt real rows, is handed to the adjust interface with
        // CLOSE on audit or UNCLOSE on unaudit.
        BudgetCtrlHelper.invokeAdjustInterface(projectApproval, type);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the budget and percentage work of beginOperationTransaction for the same
        // operation key.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                for (DynamicObject object : dataEntities) {
                    Object proId = ((DynamicObject) object.get("project")).getPkValue();
                    // The full project record is loaded from bd_project and passed to the status
                    // helper methods.
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
                    if (object.get("newstatus") != null) {
                        DynamicObject newStatus = (DynamicObject) object.get("newstatus");
                        String reason = null;
                        // The reason code "02" is passed only when the new status number equals
                        // the business-close value. Every other new status passes a null reason.
                        if (StringUtils.equals(newStatus.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
                            reason = "02";
                        }
                        StageStatusHelper.changeProStatus(project, newStatus, reason);
                    }
                    // Each stage row's new status is applied separately from the project-level
                    // status.
                    DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        for (DynamicObject entry : entryEntity) {
                            DynamicObject projectStage = entry.getDynamicObject("projectstage");
                            DynamicObject newStatus = entry.getDynamicObject("stagenewstatus");
                            // Stage rows without a new status are skipped. The stage and status
                            // enums are looked up by their number fields.
                            if (newStatus != null) {
                                StageStatusHelper.changeStatus(project, ProjectStageEnum.getEnumByValue(projectStage.getString("number")), ProjectStatusEnum.getEnumByValue(newStatus.getString("number")), false);
                            }
                        }
                    }
                }
                break;
            case "unaudit":
                for (DynamicObject object : dataEntities) {
                    Object proId = ((DynamicObject) object.get("project")).getPkValue();
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
                    // Whether the project status is restored depends on the bill having a new
                    // status. The value restored is the bill's previous status, passed with a null
                    // reason.
                    if (object.get("newstatus") != null) {
                        DynamicObject preStatus = (DynamicObject) object.get("prestatus");
                        StageStatusHelper.changeProStatus(project, preStatus, null);
                    }
                    DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        for (DynamicObject entry : entryEntity) {
                            DynamicObject projectStage = entry.getDynamicObject("projectstage");
                            DynamicObject preStatus = entry.getDynamicObject("stageprestatus");
                            // Each stage with a recorded previous status is set back to it. Rows
                            // without one keep whatever status audit gave them.
                            if (preStatus != null) {
                                StageStatusHelper.changeStatus(project, ProjectStageEnum.getEnumByValue(projectStage.getString("number")), ProjectStatusEnum.getEnumByValue(preStatus.getString("number")), false);
                            }
                        }
                    }
                }
                break;
        }
    }
}
