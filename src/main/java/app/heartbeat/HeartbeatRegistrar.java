package app.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

public abstract class HeartbeatRegistrar {

    /**
     * Adds an empty HeartBeatConsumer to the set, so that Firebase heartbeat registration can
     * proceed.
     */
    public static Component component() {
        return Component.intoSet(
                new HeartBeatConsumer() {
                },
                HeartBeatConsumer.class
        );
    }
}
