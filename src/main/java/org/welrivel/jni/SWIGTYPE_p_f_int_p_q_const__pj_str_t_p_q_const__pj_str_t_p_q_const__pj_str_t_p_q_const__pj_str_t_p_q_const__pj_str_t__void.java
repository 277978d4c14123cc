/*
 * Opaque handle storing one native address set by a constructor and never changed; nothing here
 * frees it.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t__void {
  /**
   * transient, so a deserialized instance carries 0 rather than an address from another process.
   */
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t__void() {
    swigCPtr = 0;
  }
  
  /**
   * A null wrapper maps to 0, the same address the no-argument constructor stores.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
