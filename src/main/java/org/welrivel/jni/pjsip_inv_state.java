/*
 * Names seven states numbered 0 to 6 and converts between them and their ints;
 * pjsua_call_info.getState decodes its value through swigToEnum.
 */
package org.welrivel.jni;

public enum pjsip_inv_state {
    PJSIP_INV_STATE_NULL(0),
    PJSIP_INV_STATE_CALLING(1),
    PJSIP_INV_STATE_INCOMING(2),
    PJSIP_INV_STATE_EARLY(3),
    PJSIP_INV_STATE_CONNECTING(4),
    PJSIP_INV_STATE_CONFIRMED(5),
    PJSIP_INV_STATE_DISCONNECTED(6);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Unknown values throw IllegalArgumentException.
     */
    public static pjsip_inv_state swigToEnum(int swigValue) {
        pjsip_inv_state[] swigValues = pjsip_inv_state.class.getEnumConstants();
        // Since each value matches its position, 5 is found by one array read as CONFIRMED; any
        // int outside 0 to 6 falls past the loop to the exception, so getState throws rather than
        // returning null.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (pjsip_inv_state swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        throw new IllegalArgumentException("No enum " + pjsip_inv_state.class + " with value " + swigValue);
    }

    private pjsip_inv_state(int swigValue) {
        this.swigValue = swigValue;
    }

    private final int swigValue;
}
