/*
 * Java handle onto a native struct with two pj_str_t fields, each read and written through
 * pjsuaJNI calls keyed by the stored address. The public constructor allocates a struct this
 * object owns, while the protected one wraps an existing address and owns it only if told to.
 * delete, which finalization also runs, frees owned memory at most once and then zeroes the
 * address, so any later accessor call passes zero to the native side.
 */
package org.welrivel.jni;

public class dynamic_factory {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected dynamic_factory(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(dynamic_factory obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        this.delete();
    }

    /**
     * The ownership flag is cleared before the native free, and the address is zeroed even when
     * not owned, so a second call from code or from finalize does nothing; synchronized stops two
     * threads from both freeing it.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsuaJNI.delete_dynamic_factory(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    /**
     * The wrapper is passed along with its address, so it stays reachable while the native call
     * runs; a null value passes address zero.
     */
    public void setShared_lib_path(pj_str_t value) {
        pjsuaJNI.dynamic_factory_shared_lib_path_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    /**
     * The result is built with ownership false, so deleting it never frees the field's memory; a
     * zero address from the native side yields null.
     */
    public pj_str_t getShared_lib_path() {
        long cPtr = pjsuaJNI.dynamic_factory_shared_lib_path_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    public void setInit_factory_name(pj_str_t value) {
        pjsuaJNI.dynamic_factory_init_factory_name_set(this.swigCPtr, this, pj_str_t.getCPtr(value), value);
    }

    public pj_str_t getInit_factory_name() {
        long cPtr = pjsuaJNI.dynamic_factory_init_factory_name_get(this.swigCPtr, this);
        return cPtr == 0L ? null : new pj_str_t(cPtr, false);
    }

    /**
     * A null element becomes address zero, and a null array throws NullPointerException.
     */
    protected static long[] cArrayUnwrap(dynamic_factory[] arrayWrapper) {
        long[] cArray = new long[arrayWrapper.length];
        for (int i = 0; i < arrayWrapper.length; ++i) {
            cArray[i] = getCPtr(arrayWrapper[i]);
        }
        return cArray;
    }

    /**
     * Every wrapper gets the same ownership flag, so with true each one frees its own element when
     * deleted; a zero entry gives a wrapper whose delete does nothing.
     */
    protected static dynamic_factory[] cArrayWrap(long[] cArray, boolean cMemoryOwn) {
        dynamic_factory[] arrayWrapper = new dynamic_factory[cArray.length];
        for (int i = 0; i < cArray.length; ++i) {
            arrayWrapper[i] = new dynamic_factory(cArray[i], cMemoryOwn);
        }
        return arrayWrapper;
    }

    public dynamic_factory() {
        this(pjsuaJNI.new_dynamic_factory(), true);
    }
}
