/*
 * Keeps one native address in swigCPtr; the two-argument constructor ignores its flag, the
 * no-argument one stores 0, and nothing here ever frees the address.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_int_p_q_const__pj_str_t_int_p_int__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_int_p_q_const__pj_str_t_int_p_int__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_int_p_q_const__pj_str_t_int_p_int__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_int_p_q_const__pj_str_t_int_p_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
