/*
 * Where a credit change comes from, stored as the modify log's modifysource. Extension plugins
 * receive it, and the helpers use its values in their filters.
 */
package kd.sdk.fi.fircm.extpoint.common.enums;

public enum ModifySourceEnum {

    AUDIT("1"),
    OVERDUE_IMAGE("2"),
    SSC_QUALITY_TASK("3"),
    CREDIT_APPEAL("4");

    private final String value;

    ModifySourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the source with the given value, or null when none has it
     */
    public static ModifySourceEnum getModifySource(String value) {
        for (ModifySourceEnum source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        return null;
    }

    public static boolean isInclude(String value) {
        return getModifySource(value) != null;
    }
}
