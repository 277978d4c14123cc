/*
 * Opaque native address holder: the two-argument constructor stores the address and ignores its
 * flag, and getCPtr maps a null holder to zero.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_unsigned_int {
    private transient long swigCPtr;

    protected SWIGTYPE_p_unsigned_int(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_unsigned_int() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(SWIGTYPE_p_unsigned_int obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }
}
