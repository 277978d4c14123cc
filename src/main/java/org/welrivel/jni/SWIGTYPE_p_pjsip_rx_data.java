/*
 * Holds the handle that Callback.on_incoming_call passes on through getCPtr; a null instance, or
 * one built without arguments, yields 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pjsip_rx_data {
    private transient long swigCPtr;

    protected SWIGTYPE_p_pjsip_rx_data(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_pjsip_rx_data() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(SWIGTYPE_p_pjsip_rx_data obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }
}
