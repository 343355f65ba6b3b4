package app.heartbeat;

import tasks.Task;

public interface PayloadSource {
    /**
     * Completes with the encoded payload, or with an empty string while the user is locked.
     */
    Task getPayloadTask();
}
