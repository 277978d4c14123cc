/*
 * Keeps a native address without owning it, so no cleanup happens when the wrapper is dropped.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t_p_pjsua_call_setting__void {
  /**
   * transient keeps the address out of Java serialization, so a deserialized copy holds 0.
   */
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t_p_pjsua_call_setting__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t_p_pjsua_call_setting__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsip_rx_data_p_int_p_pj_str_t_p_pjsua_call_setting__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
