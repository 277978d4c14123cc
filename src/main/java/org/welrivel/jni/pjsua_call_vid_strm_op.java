/*
 * Maps video stream operation codes 0 to 7 to enum constants. swigToEnum() turns a code back into
 * its constant and throws IllegalArgumentException for any code it cannot find.
 */
package org.welrivel.jni;

public enum pjsua_call_vid_strm_op {
    PJSUA_CALL_VID_STRM_NO_OP(0),
    PJSUA_CALL_VID_STRM_ADD(1),
    PJSUA_CALL_VID_STRM_REMOVE(2),
    PJSUA_CALL_VID_STRM_CHANGE_DIR(3),
    PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV(4),
    PJSUA_CALL_VID_STRM_START_TRANSMIT(5),
    PJSUA_CALL_VID_STRM_STOP_TRANSMIT(6),
    PJSUA_CALL_VID_STRM_SEND_KEYFRAME(7);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Unknown values throw IllegalArgumentException.
     */
    public static pjsua_call_vid_strm_op swigToEnum(int swigValue) {
        pjsua_call_vid_strm_op[] swigValues = pjsua_call_vid_strm_op.class.getEnumConstants();
        // Every code here equals its ordinal, so a code from 0 to 7 returns from this index
        // lookup. For example, 5 gives PJSUA_CALL_VID_STRM_START_TRANSMIT without scanning.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (pjsua_call_vid_strm_op swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        // Reached for codes such as -1 or 8, which no constant carries.
        throw new IllegalArgumentException("No enum " + pjsua_call_vid_strm_op.class + " with value " + swigValue);
    }

    private pjsua_call_vid_strm_op(int swigValue) {
        this.swigValue = swigValue;
    }

    private final int swigValue;
}
