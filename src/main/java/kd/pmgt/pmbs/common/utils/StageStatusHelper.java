package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * Moves the status of a project and of its stages, and the WBS schedule of a stage.
 */
public class StageStatusHelper {
    public static final String PROJECT_STATUS_FORMID = "pmbs_projectstatus"; // 项目状态
    public static final String WBS_SCHEDULE_FORMID = "pmbs_wbsschedule"; // WBS进度

    /**
     * Sets the project's status row and close reason (null clears it) and saves the project.
     */
    public static void changeProStatus(DynamicObject project, DynamicObject status, String reason) {
        project.set("status", status);
        project.set("closereason", reason);
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * Sets the status of the project's stage row (pmas_prostatus) to the preset row of status. No
     * caller passes cascade true.
     */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status, boolean cascade) {
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter stageFilter = new QFilter("projectstage.number", "=", stage.getValue());
        DynamicObject stageStatus = BusinessDataServiceHelper.loadSingle("pmas_prostatus", "projectstatus",
                new QFilter[]{projectFilter, stageFilter});
        stageStatus.set("projectstatus", BusinessDataServiceHelper.loadSingle(Long.valueOf(status.getId()), PROJECT_STATUS_FORMID));
        SaveServiceHelper.update(new DynamicObject[]{stageStatus});
    }

    /**
     * Writes the stage row's statuspercent into the project's WBS schedule rows of that stage.
     */
    public static void updateWbsSchedule(DynamicObject project, DynamicObject stageStatus) {
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter stageFilter = new QFilter("projectstage", "=", stageStatus.getDynamicObject("projectstage").getPkValue());
        DynamicObject[] wbsRows = BusinessDataServiceHelper.load(WBS_SCHEDULE_FORMID, "schedule",
                new QFilter[]{projectFilter, stageFilter});
        for (DynamicObject wbsRow : wbsRows) {
            wbsRow.set("schedule", stageStatus.getBigDecimal("statuspercent"));
        }
        SaveServiceHelper.save(wbsRows);
    }
}
