package kd.pmgt.pmbs.common.enums;

/**
 * Preset project statuses: id is the pk of the status row (entity pmbs_projectstatus), value its
 * number.
 */
public enum ProjectStatusEnum {
    NOT_STARTED("1", "01"),
    IN_PROGRESS("2", "02"),
    COMPLETED("3", "03"),
    BUSSINESS_CLOSE("4", "04"),
    FINANCIAL_CLOSE("5", "05");

    private final String id;
    private final String value;

    ProjectStatusEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public static ProjectStatusEnum getEnumByValue(String value) {
        for (ProjectStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
