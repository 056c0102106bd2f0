/*
 * Holds one bill status constant; getValue returns its code "C" unchanged.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Bill status (billstatus).
 */
public enum StatusEnum {
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
