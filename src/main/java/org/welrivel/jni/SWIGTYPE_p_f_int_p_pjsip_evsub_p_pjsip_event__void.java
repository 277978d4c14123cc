/*
 * Records a native address and hands it back through getCPtr, which answers 0 for a null wrapper.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjsip_evsub_p_pjsip_event__void {
  private transient long swigCPtr;
  
  /**
   * The futureUse flag is ignored; only cPtr is kept.
   */
  protected SWIGTYPE_p_f_int_p_pjsip_evsub_p_pjsip_event__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjsip_evsub_p_pjsip_event__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjsip_evsub_p_pjsip_event__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
