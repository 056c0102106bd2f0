package kd.pmgt.pmbs.common.enums;

/**
 * Type of a call to the budget adjust interface: close on audit, unclose on unaudit.
 */
public enum BudgetCtrlEnum {
    CLOSE,
    UNCLOSE
}
