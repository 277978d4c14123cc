/*
 * Opaque holder for a native address, with no accessors of its own; getCPtr passes the address on
 * to other wrappers, with null mapped to zero.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pjsua_srv_pres {
    private transient long swigCPtr;

    protected SWIGTYPE_p_pjsua_srv_pres(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_pjsua_srv_pres() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(SWIGTYPE_p_pjsua_srv_pres obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }
}
