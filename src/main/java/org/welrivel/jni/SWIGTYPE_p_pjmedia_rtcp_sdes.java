/*
 * Opaque long-handle holder with no accessors; the boolean constructor argument is ignored, and
 * getCPtr gives 0 for null or the stored handle.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pjmedia_rtcp_sdes {
    private transient long swigCPtr;

    protected SWIGTYPE_p_pjmedia_rtcp_sdes(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_pjmedia_rtcp_sdes() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(SWIGTYPE_p_pjmedia_rtcp_sdes obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }
}
