/*
 * Opaque handle for a native address, with no ownership flag, so dropping it frees nothing
 * natively.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code__void() {
    swigCPtr = 0;
  }
  
  /**
   * Returns 0 for a null wrapper, otherwise the stored address unchanged.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_enum_pjsip_status_code__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
