/*
 * Wraps a native address taken at construction and never freed or altered afterwards, so its
 * lifetime is managed entirely outside this class.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsua_srv_pres_int_p_q_const__pj_str_t_p_pjsip_rx_data_p_enum_pjsip_status_code_p_pj_str_t_p_pjsua_msg_data__void {
  /**
   * Marked transient, so Java serialization skips it and a restored object would carry 0.
   */
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsua_srv_pres_int_p_q_const__pj_str_t_p_pjsip_rx_data_p_enum_pjsip_status_code_p_pj_str_t_p_pjsua_msg_data__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsua_srv_pres_int_p_q_const__pj_str_t_p_pjsip_rx_data_p_enum_pjsip_status_code_p_pj_str_t_p_pjsua_msg_data__void() {
    swigCPtr = 0;
  }
  
  /**
   * A null wrapper yields 0, letting callers pass "no value" as a null address.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsua_srv_pres_int_p_q_const__pj_str_t_p_pjsip_rx_data_p_enum_pjsip_status_code_p_pj_str_t_p_pjsua_msg_data__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
