/*
 * Pairs five media-type constants with the ints 0 to 4; swigValue gives a constant's int and
 * swigToEnum converts an int back.
 */
package org.welrivel.jni;

public enum pjmedia_type {
    PJMEDIA_TYPE_NONE(0),
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2),
    PJMEDIA_TYPE_APPLICATION(3),
    PJMEDIA_TYPE_UNKNOWN(4);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Unknown values throw IllegalArgumentException.
     */
    public static pjmedia_type swigToEnum(int swigValue) {
        pjmedia_type[] swigValues = pjmedia_type.class.getEnumConstants();
        // The index test handles the common case, so 4 selects swigValues[4], UNKNOWN, whose value
        // matches; the loop covers values out of position, and 5 reaches the throw.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (pjmedia_type swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        throw new IllegalArgumentException("No enum " + pjmedia_type.class + " with value " + swigValue);
    }

    private pjmedia_type(int swigValue) {
        this.swigValue = swigValue;
    }

    private final int swigValue;
}
