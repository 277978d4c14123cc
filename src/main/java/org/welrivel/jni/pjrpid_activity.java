/*
 * Holds three presence-activity constants numbered 0 to 2, convertible both ways through swigValue
 * and swigToEnum.
 */
package org.welrivel.jni;

public enum pjrpid_activity {
    PJRPID_ACTIVITY_UNKNOWN(0),
    PJRPID_ACTIVITY_AWAY(1),
    PJRPID_ACTIVITY_BUSY(2);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Unknown values throw IllegalArgumentException.
     */
    public static pjrpid_activity swigToEnum(int swigValue) {
        pjrpid_activity[] swigValues = pjrpid_activity.class.getEnumConstants();
        // getEnumConstants returns declaration order, so the int is first tried as an index: 1
        // yields AWAY at once, while 3 is out of range and ends in the exception.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (pjrpid_activity swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        throw new IllegalArgumentException("No enum " + pjrpid_activity.class + " with value " + swigValue);
    }

    private pjrpid_activity(int swigValue) {
        this.swigValue = swigValue;
    }

    private final int swigValue;
}
