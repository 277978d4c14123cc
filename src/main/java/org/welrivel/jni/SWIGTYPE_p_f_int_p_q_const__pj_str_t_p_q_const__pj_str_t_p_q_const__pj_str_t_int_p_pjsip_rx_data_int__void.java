/*
 * Wraps a native address without owning it; the constructor flag is unused and nothing here
 * releases the address.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_p_pjsip_rx_data_int__void {
  /**
   * transient keeps the address out of Java serialization, so a deserialized copy holds 0.
   */
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_p_pjsip_rx_data_int__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_p_pjsip_rx_data_int__void() {
    swigCPtr = 0;
  }
  
  /**
   * Gives back the stored address, or 0 when the wrapper is null.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int_p_pjsip_rx_data_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
