/*
 * Ties each project stage to the number of its stage row. getEnumByValue checks the constants in
 * declaration order and returns null when none matches, so "05" or null gives null.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Project stages, by the number of the stage row.
 */
public enum ProjectStageEnum {
    DECISION("01"),
    DESIGN("02"),
    CONSTRUCTION("03"),
    ACCEPTANCE("04");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ProjectStageEnum getEnumByValue(String value) {
        for (ProjectStageEnum stage : values()) {
            if (stage.value.equals(value)) {
                return stage;
            }
        }
        return null;
    }
}
