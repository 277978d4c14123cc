/*
 * Holder of a native address fixed at construction; getCPtr is its only read path and returns 0
 * for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsip_event__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsip_event__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsip_event__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsip_event__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
