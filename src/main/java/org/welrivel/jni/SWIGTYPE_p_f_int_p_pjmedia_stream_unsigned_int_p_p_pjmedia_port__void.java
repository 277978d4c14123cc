/*
 * Opaque handle that only stores a native address; it neither owns nor frees it.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjmedia_stream_unsigned_int_p_p_pjmedia_port__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjmedia_stream_unsigned_int_p_p_pjmedia_port__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_p_pjmedia_stream_unsigned_int_p_p_pjmedia_port__void() {
    swigCPtr = 0;
  }
  
  /**
   * Null maps to 0, so a missing wrapper reaches native code as a null address.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjmedia_stream_unsigned_int_p_p_pjmedia_port__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
