package events;

import com.google.firebase.events.EventHandler;

import java.util.concurrent.Executor;

/**
 * Registry of event listeners by event type.
 */
public interface EventRegistry {

    /**
     * Adds event listener for the specified event type.
     *
     * @param type     event type.
     * @param listener event listener.
     */
    void register(Class type, EventHandler listener);

    /**
     * Adds event listener for the specified event type which should be called with the passed executor.
     *
     * @param type     event type.
     * @param executor executor for calling event listener.
     * @param listener event listener.
     */
    void registerWithExecutor(Class type, Executor executor, EventHandler listener);
}
