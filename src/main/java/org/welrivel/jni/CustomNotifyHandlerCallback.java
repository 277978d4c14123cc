/*
 * Wraps a native notify-callback object whose address lives in swigCPtr, so a Java subclass can
 * override on_notify_received. The no-argument constructor creates the native object, marks this
 * wrapper as its owner and then connects the native side back to this Java object. delete frees
 * the native object only while swigCMemOwn is true, then zeroes the address so later calls see 0.
 * The two ownership methods set that flag and tell the native side the same choice.
 */
package org.welrivel.jni;

// Custom notification handler callback
public class CustomNotifyHandlerCallback {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected CustomNotifyHandlerCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(CustomNotifyHandlerCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Being synchronized, a delete racing with finalize sees the zeroed address and frees nothing a
   * second time.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsuaJNI.delete_CustomNotifyHandlerCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    pjsuaJNI.CustomNotifyHandlerCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    pjsuaJNI.CustomNotifyHandlerCallback_change_ownership(this, swigCPtr, true);
  }

  public void on_notify_received(int acc_id, pj_str_t contact, pj_str_t event, pj_str_t body) {
    // A plain instance and any subclass reach different native entry points; each pj_str_t goes
    // over both as its address and as the object.
    if (getClass() == CustomNotifyHandlerCallback.class) pjsuaJNI.CustomNotifyHandlerCallback_on_notify_received(swigCPtr, this, acc_id, pj_str_t.getCPtr(contact), contact, pj_str_t.getCPtr(event), event, pj_str_t.getCPtr(body), body); else pjsuaJNI.CustomNotifyHandlerCallback_on_notify_receivedSwigExplicitCustomNotifyHandlerCallback(swigCPtr, this, acc_id, pj_str_t.getCPtr(contact), contact, pj_str_t.getCPtr(event), event, pj_str_t.getCPtr(body), body);
  }

  public CustomNotifyHandlerCallback() {
    this(pjsuaJNI.new_CustomNotifyHandlerCallback(), true);
    // This runs after this(...), so swigCPtr already holds the new native address.
    pjsuaJNI.CustomNotifyHandlerCallback_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

}
