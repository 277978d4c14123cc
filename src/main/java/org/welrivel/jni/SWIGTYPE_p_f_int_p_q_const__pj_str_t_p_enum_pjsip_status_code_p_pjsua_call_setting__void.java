/*
 * Keeps a native address handed in at construction and never frees it; getCPtr reports it, or 0
 * for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code_p_pjsua_call_setting__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code_p_pjsua_call_setting__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  /**
   * An empty handle: its address is 0, matching what getCPtr returns for null.
   */
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code_p_pjsua_call_setting__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code_p_pjsua_call_setting__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
