/*
 * Holds a native address as a long and gives it back through getCPtr, with 0 for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsua_reg_info__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsua_reg_info__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsua_reg_info__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsua_reg_info__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
