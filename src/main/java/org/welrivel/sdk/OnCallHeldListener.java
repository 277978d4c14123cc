package org.welrivel.sdk;

public interface OnCallHeldListener {
    void onCallHeld(HoldState state);

    /**
     * Call media states; the values travel in the is_held Bundle key.
     */
    enum HoldState {
        NONE(0),
        ACTIVE(1),
        LOCAL_HOLD(2),
        REMOTE_HOLD(3),
        ERROR(4);

        private final int value;

        HoldState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives ERROR.
         */
        public static HoldState getByValue(int value) {
            for (HoldState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return ERROR;
        }
    }
}
