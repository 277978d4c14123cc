/*
 * Shared int constants; pjsua implements this interface so its code can name them unqualified.
 */
package org.welrivel.jni;

public interface pjsuaConstants {
    public final static int PJ_SUCCESS = 0;
    public final static int PJ_TRUE = 1;
    public final static int PJ_FALSE = 0;
    public final static int PJSUA_INVALID_ID = -1;
}
