/*
 * Maps four media-direction constants to fixed ints and back through swigValue and swigToEnum.
 */
package org.welrivel.jni;

public enum pjmedia_dir {
    PJMEDIA_DIR_NONE(0),
    PJMEDIA_DIR_ENCODING(1),
    PJMEDIA_DIR_DECODING(2),
    PJMEDIA_DIR_ENCODING_DECODING(3);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Unknown values throw IllegalArgumentException.
     */
    public static pjmedia_dir swigToEnum(int swigValue) {
        pjmedia_dir[] swigValues = pjmedia_dir.class.getEnumConstants();
        // Each value here equals its declaration position, so 3 indexes ENCODING_DECODING
        // directly; -1 fails the range test, the loop finds no match, and the throw follows.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (pjmedia_dir swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        throw new IllegalArgumentException("No enum " + pjmedia_dir.class + " with value " + swigValue);
    }

    private pjmedia_dir(int swigValue) {
        this.swigValue = swigValue;
    }

    private final int swigValue;
}
