package org.welrivel.sdk;

import org.welrivel.api.SipMessage;

public interface OnTextMessageStatusListener {
    /**
     * message is null when its row is gone.
     */
    void onTextMessageStatus(SipMessage message);
}
