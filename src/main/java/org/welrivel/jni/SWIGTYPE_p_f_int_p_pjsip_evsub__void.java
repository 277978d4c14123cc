/*
 * Stores a native address without ownership; no method frees or changes it, so the value stays
 * what the constructor set.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsip_evsub__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsip_evsub__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsip_evsub__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsip_evsub__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
