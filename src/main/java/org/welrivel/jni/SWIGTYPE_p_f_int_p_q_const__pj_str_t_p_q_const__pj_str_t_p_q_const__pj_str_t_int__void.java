/*
 * Holds one native address as a long with no ownership or cleanup of any kind.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int__void {
  private transient long swigCPtr;
  
  /**
   * futureUse is ignored, so the same address results whether it is true or false.
   */
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int__void() {
    swigCPtr = 0;
  }
  
  /**
   * Null becomes 0, so native code sees a null address when no wrapper is given.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_q_const__pj_str_t_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
