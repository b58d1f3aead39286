/*
 * The kinds of change a credit modify log records. processModifyLogData finds deductions by
 * "modifytype in ('2','4')", so MINUS_POINTS and DOWN_GRADE carry those values.
 */
package kd.fi.fircm.enums;

public enum ModifyTypeEnum {

    PLUS_POINTS("1"),
    MINUS_POINTS("2"),
    UP_GRADE("3"),
    DOWN_GRADE("4");

    private final String value;

    ModifyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
