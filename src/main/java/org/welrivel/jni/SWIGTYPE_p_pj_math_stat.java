/*
 * Holds a long handle and offers no operations; the no-argument constructor leaves it 0, and
 * getCPtr returns 0 for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pj_math_stat {
    private transient long swigCPtr;

    protected SWIGTYPE_p_pj_math_stat(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_pj_math_stat() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(SWIGTYPE_p_pj_math_stat obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }
}
