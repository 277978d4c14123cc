package com.ixdarex.android.apps.voip;

// Logging is disabled in this build; all methods are no-ops.
public class DebugLog {
	
    /**
     * Callers still build their message strings, since Java evaluates arguments before the call.
     */
    public static void d(String TAG, String str ) {
	}

	public static void w(String TAG, String str ) {
	}

    public static void e(String TAG, String str ) {
	}

    public static void i(String TAG, String str ) {
	}

    public static void v(String TAG, String str ) {
	}
}
