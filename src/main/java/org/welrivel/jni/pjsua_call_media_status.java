/*
 * Maps the integer codes of call media status to enum constants and back. Each constant stores its
 * code, swigValue() reads it, and swigToEnum() finds the constant for a code.
 */
package org.welrivel.jni;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_NONE(0),
    PJSUA_CALL_MEDIA_ACTIVE(1),
    PJSUA_CALL_MEDIA_LOCAL_HOLD(2),
    PJSUA_CALL_MEDIA_REMOTE_HOLD(3),
    PJSUA_CALL_MEDIA_ERROR(4);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Unknown values throw IllegalArgumentException.
     */
    public static pjsua_call_media_status swigToEnum(int swigValue) {
        pjsua_call_media_status[] swigValues = pjsua_call_media_status.class.getEnumConstants();
        // Fast path: codes 0 to 4 equal their ordinals here, so the array index finds the constant
        // directly. The loop below only matters if a code ever differs from its position.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (pjsua_call_media_status swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        // Negative codes and codes above 4 reach this throw.
        throw new IllegalArgumentException("No enum " + pjsua_call_media_status.class + " with value " + swigValue);
    }

    private pjsua_call_media_status(int swigValue) {
        this.swigValue = swigValue;
    }

    private final int swigValue;
}
