package org.welrivel.service;

/**
 * Outgoing call bookkeeping shared with the service.
 */
public class OutgoingCall {

    /**
     * Number for which the next outgoing call must not be taken over (set by ignoreNextOutgoingCallFor).
     */
    public static String ignoreNext = "";
}
