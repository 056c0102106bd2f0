/*
 * Requires an evaluation unit on project evaluation bills marked as third-party evaluations when
 * they are submitted. onPreparePropertys loads the project, the third-party flag and the unit.
 * onAddValidators registers a validator that runs this check only for the submit operation.
 */
package kd.pmgt.pmsc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectEvaluationOp extends AbstractOperationServicePlugIn {
    //提交操作
    protected static final String SUBMIT = "submit";

    /**
     * 构建参与单据校验的字段
     *
     * @param e the eventObject
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("project");
        // The flag and the unit added here are the two values the submit check reads.
        e.getFieldKeys().add("thirdevaluate");
        e.getFieldKeys().add("evaluateunit");
    }

    @Override
    public final void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                // Only submit is checked. Unsubmit, audit and any other key pass without errors.
                switch (operateKey) {
                    case SUBMIT:
                        validateSubmit(e);
                        break;
                    default:
                        break;
                }
            }

            private void validateSubmit(AddValidatorsEventArgs e) {
                //获取单据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                //第三方评价时评价单位必填
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    boolean thirdEvaluate = obj.getBoolean("thirdevaluate");
                    // A bill with the flag off never needs a unit, whatever the unit field holds.
                    if (thirdEvaluate) {
                        // StringUtils.isEmpty treats a null or a zero-length unit as missing.
                        // Either case adds the error to this bill only, and the remaining bills
                        // are still checked.
                        if (StringUtils.isEmpty(obj.getString("evaluateunit"))) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("请填写“评价单位”。", "ProjectEvaluationOp_2",
                                            "pmgt-pmsc-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
