/*
 * Callback receiving an initialization state and a message. The nested enum maps SUCCESS and FAIL
 * to the ints 1 and 2 and back.
 */
package org.welrivel.sdk;

public interface OnInitializeListener {
    void onInitializeState(InitializeState state, String message);

    /**
     * Travels as an int in the init_state Bundle key.
     */
    enum InitializeState {
        SUCCESS(1),
        FAIL(2);

        private final int value;

        InitializeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * null for an unknown value.
         */
        public static InitializeState valueOf(int value) {
            // Linear scan over both constants; any other int, such as 0 or 3, gives null, so
            // callers must check the result.
            for (InitializeState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }
}
