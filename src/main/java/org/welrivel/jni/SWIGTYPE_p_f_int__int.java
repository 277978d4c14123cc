/*
 * Carries a native address in swigCPtr without owning it; getCPtr maps a null wrapper to address
 * 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int__int {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int__int(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int__int() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
