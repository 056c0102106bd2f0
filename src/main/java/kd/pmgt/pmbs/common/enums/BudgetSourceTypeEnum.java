package kd.pmgt.pmbs.common.enums;

/**
 * Source type of a budget (sourcetype, tbudgettype).
 */
public enum BudgetSourceTypeEnum {
    OUT("out");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
