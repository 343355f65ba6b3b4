package app.heartbeat;

public interface HeartbeatGate {
    HeartbeatFlag consumeHeartbeat(String sdk);

    public enum HeartbeatFlag {
        /**
         * COMBINED's value is the bitwise OR of SDK and GLOBAL: 1 | 2 = 3.
         */
        NONE(0), SDK(1), GLOBAL(2), COMBINED(3);

        private final int value;

        HeartbeatFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
