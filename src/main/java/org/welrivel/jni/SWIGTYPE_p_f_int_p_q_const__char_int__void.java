/*
 * Stores a native address set once by a constructor; the boolean argument is unused, and getCPtr
 * gives 0 for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__char_int__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_q_const__char_int__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_q_const__char_int__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__char_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
