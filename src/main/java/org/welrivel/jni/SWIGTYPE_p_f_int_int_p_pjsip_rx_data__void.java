/*
 * Stores a native address handed in by the constructor, ignoring the boolean, and exposes it
 * through getCPtr, which yields 0 for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_int_p_pjsip_rx_data__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_int_p_pjsip_rx_data__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_int_p_pjsip_rx_data__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_int_p_pjsip_rx_data__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
