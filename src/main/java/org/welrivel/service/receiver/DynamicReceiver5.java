package org.welrivel.service.receiver;

import org.welrivel.service.ABTOSipService;

/**
 * The receiver used on every supported API level (5 and up).
 */
public class DynamicReceiver5 extends DynamicReceiver4 {

    public DynamicReceiver5(ABTOSipService service) {
        super(service);
    }
}
