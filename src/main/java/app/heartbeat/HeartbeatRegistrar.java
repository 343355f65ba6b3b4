package app.heartbeat;

import components.ComponentBuilder;

public abstract class HeartbeatRegistrar {

    /**
     * Adds an empty HeartbeatSource to the set, which is enough for HeartbeatStorage.flushAsync to
     * proceed.
     */
    public static ComponentBuilder component() {
        return ComponentBuilder.intoSet(
                new HeartbeatSource() {
                },
                HeartbeatSource.class
        );
    }
}
