/*
 * Stops a final-accounts audit bill from being submitted when its project is already used by
 * another such bill. onPreparePropertys makes sure the project is loaded on the bills being
 * validated. onAddValidators registers a validator that acts only on submit. The validator gathers
 * the project key of every stored audit bill whose status is not A. It then walks the submitted
 * batch, rejecting bills whose project is already gathered and recording the others, so two bills
 * in one batch with the same project are also caught.
 */
package kd.pmgt.pmsc.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectAccountsAuditOp extends AbstractOperationServicePlugIn {
    //提交操作
    protected static final String SUBMIT = "submit";

    /**
     * 构建参与单据校验的字段
     *
     * @param e the eventObject
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without this key the entities handed to the validator may not carry the project
        // reference that the check compares.
        e.getFieldKeys().add("project");
    }

    @Override
    public final void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            //仅提交操作需要校验
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                // Any key other than submit passes with no checks, so save or audit raise no error
                // here.
                switch (operateKey) {
                    case SUBMIT:
                        validateSubmit(e);
                        break;
                    default:
                        break;
                }
            }

            private void validateSubmit(AddValidatorsEventArgs e) {
                //key:项目的id ,value:项目的id
                Map<Object, Object> bdProjectPks = new HashMap<>();
                //获取单据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Loads every audit bill not in status A, across all projects. Only the project of
                // each result is read below.
                DynamicObject[] accountsAudits = BusinessDataServiceHelper.load("pmsc_accounts_audit",
                        "billno, billstatus, creator, modifier, auditor, auditdate, modifytime, createtime, org, " +
                        "billname, project, prostarttime, proendtime, auditleader, basecondition, resultopinion",
                        new QFilter[]{new QFilter("billstatus", "!=", "A")}
                );
                //循环各项目
                for (DynamicObject accountsAudit : accountsAudits) {
                    DynamicObject bdProject = accountsAudit.getDynamicObject("project");
                    if (bdProject != null) {
                        // The map serves as a set: key and value are the same project key, so a
                        // non-null get below means the project is taken.
                        bdProjectPks.put(bdProject.getPkValue(), bdProject.getPkValue());
                    }
                }
                //项目已被引用则报错，否则记录该项目
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    DynamicObject bdProject = obj.getDynamicObject("project");
                    if (bdProject != null) {
                        Object bdProjectPk = bdProject.getPkValue();
                        // Example: stored bills use project P, and a batch holds bills X and Y
                        // with project Q. X finds nothing and records Q in the else branch, then Y
                        // finds Q and gets the error. So at most one bill per project passes in a
                        // batch.
                        if (bdProjectPks.get(bdProjectPk) != null) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("项目已被其他项目决算审计单引用，无法提交。", "ProjectAccountsAuditOp_1",
                                            "pmgt-pmsc-opplugin", new Object[0]));
                        } else {
                            bdProjectPks.put(bdProjectPk, bdProjectPk);
                        }
                    }
                }
            }
        });
    }

}
