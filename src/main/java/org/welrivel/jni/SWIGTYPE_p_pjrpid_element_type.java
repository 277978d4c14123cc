/*
 * Carries only a long handle: the two-argument constructor stores it and ignores the flag, the
 * empty one sets 0, and getCPtr reads it.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pjrpid_element_type {
    private transient long swigCPtr;

    protected SWIGTYPE_p_pjrpid_element_type(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_pjrpid_element_type() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(SWIGTYPE_p_pjrpid_element_type obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }
}
