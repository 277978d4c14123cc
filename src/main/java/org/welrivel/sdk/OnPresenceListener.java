/*
 * Callback receiving a URI, its SipManager presence status and a note.
 */
package org.welrivel.sdk;

import org.welrivel.api.SipManager;

public interface OnPresenceListener {
    void onPresenceChanged(String uri, SipManager.PresenceStatus status, String note);
}
