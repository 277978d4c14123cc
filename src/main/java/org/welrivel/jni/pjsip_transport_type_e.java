/*
 * Lists four transport kinds with ints 0 to 3; swigValue yields the int form of a constant and
 * swigToEnum maps an int back.
 */
package org.welrivel.jni;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UNSPECIFIED(0),
    PJSIP_TRANSPORT_UDP(1),
    PJSIP_TRANSPORT_TCP(2),
    PJSIP_TRANSPORT_TLS(3);

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Unknown values throw IllegalArgumentException.
     */
    public static pjsip_transport_type_e swigToEnum(int swigValue) {
        pjsip_transport_type_e[] swigValues = pjsip_transport_type_e.class.getEnumConstants();
        // An int is used as an array index and accepted only when that constant's stored value
        // agrees, so 2 yields TCP; the loop is a fallback, and 9 reaches the throw.
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (pjsip_transport_type_e swigEnum : swigValues)
            if (swigEnum.swigValue == swigValue)
                return swigEnum;
        throw new IllegalArgumentException("No enum " + pjsip_transport_type_e.class + " with value " + swigValue);
    }

    private pjsip_transport_type_e(int swigValue) {
        this.swigValue = swigValue;
    }

    private final int swigValue;
}
