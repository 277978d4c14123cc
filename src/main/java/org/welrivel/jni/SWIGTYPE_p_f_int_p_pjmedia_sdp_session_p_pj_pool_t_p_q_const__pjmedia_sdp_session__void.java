/*
 * Opaque wrapper around a native address with no ownership, so dropping it releases nothing on the
 * native side.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_pjmedia_sdp_session_p_pj_pool_t_p_q_const__pjmedia_sdp_session__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_p_pjmedia_sdp_session_p_pj_pool_t_p_q_const__pjmedia_sdp_session__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  /**
   * Yields an empty handle whose address is 0, the same value getCPtr returns for a null wrapper.
   */
  protected SWIGTYPE_p_f_int_p_pjmedia_sdp_session_p_pj_pool_t_p_q_const__pjmedia_sdp_session__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_p_pjmedia_sdp_session_p_pj_pool_t_p_q_const__pjmedia_sdp_session__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
