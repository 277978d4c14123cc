/*
 * Holds a long handle, zero when built without arguments; getCPtr returns it, or zero for a null
 * object.
 */
package org.welrivel.jni;

public class pjsip_event {
    private transient long swigCPtr;

    protected pjsip_event(long cPtr, boolean futureUse) {
        this.swigCPtr = cPtr;
    }

    protected pjsip_event() {
        this.swigCPtr = 0L;
    }

    protected static long getCPtr(pjsip_event obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }
}
