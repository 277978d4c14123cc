/*
 * Wraps a native address in a long; the boolean constructor argument has no effect, and getCPtr
 * returns 0 when the wrapper itself is null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
