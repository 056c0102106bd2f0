package kd.pmgt.pmbs.common.enums;

/**
 * Budget control mode of a project approval or out budget (budgetcontrolmode).
 */
public enum BudgetCtlModeEnum {
    NOTCONTROL("notcontrol"),
    CONTROLANDOCCUPY("controlandoccupy"),
    CONTROLANDADJUST("controlandadjust");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
