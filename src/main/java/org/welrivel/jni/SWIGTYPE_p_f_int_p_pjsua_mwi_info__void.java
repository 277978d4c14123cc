/*
 * Opaque native-address holder with no cleanup; getCPtr turns a null wrapper into address 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsua_mwi_info__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjsua_mwi_info__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsua_mwi_info__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsua_mwi_info__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
