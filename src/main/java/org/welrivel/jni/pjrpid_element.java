/*
 * Java view of a native element struct with an opaque type field, two pj_str_t fields and an enum
 * field, each reached through pjsuaJNI using the stored address. Enum values cross as the int from
 * swigValue and come back through pjrpid_activity.swigToEnum. The pj_str_t getters return
 * non-owning views, and delete frees owned memory once.
 */
package org.welrivel.jni;

public class pjrpid_element {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected pjrpid_element(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(pjrpid_element obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * Clearing ownership first and always zeroing the address make repeated calls, including the
     * one from finalize, do nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_pjrpid_element(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public void setType(SWIGTYPE_p_pjrpid_element_type value) {
        pjsuaJNI.pjrpid_element_type_set(this.swigCPtr, this, SWIGTYPE_p_pjrpid_element_type.getCPtr(value));
    }

    public SWIGTYPE_p_pjrpid_element_type getType() {
        // The opaque type handle is made from the returned address without a zero check, so this
        // never returns null.
        return new SWIGTYPE_p_pjrpid_element_type(pjsuaJNI.pjrpid_element_type_get(this.swigCPtr, this), true);
    }

    public void setId(pj_str_t value) {
        // The pj_str_t object is passed along with its address so it stays reachable during the
        // native call; null passes zero.
        pjsuaJNI.pjrpid_element_id_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getId() {
        long cPtr = pjsuaJNI.pjrpid_element_id_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setActivity(pjrpid_activity value) {
        // A null activity throws NullPointerException from swigValue before any native call is
        // made.
        pjsuaJNI.pjrpid_element_activity_set(this.swigCPtr, this, value.swigValue());
    }

    public pjrpid_activity getActivity() {
        return pjrpid_activity.swigToEnum(pjsuaJNI.pjrpid_element_activity_get(this.swigCPtr, this));
    }

    public void setNote(pj_str_t value) {
        pjsuaJNI.pjrpid_element_note_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getNote() {
        // Ownership false means deleting the returned view never frees this element's note.
        long cPtr = pjsuaJNI.pjrpid_element_note_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public pjrpid_element() {
        this(pjsuaJNI.new_pjrpid_element(), true);
    }
}
