/*
 * Keeps a native address without owning it; getCPtr reads it back, or 0 for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_pjsip_evsub_state_p_pjsip_event__void {
  /**
   * transient, so serializing the wrapper does not carry the address along.
   */
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_pjsip_evsub_state_p_pjsip_event__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_pjsip_evsub_state_p_pjsip_event__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsua_srv_pres_p_q_const__pj_str_t_pjsip_evsub_state_p_pjsip_event__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
