// Stand-in for Forge 1.20.1's IEventBus (net.minecraftforge.eventbus.api).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer);

    /** Hands the event to its listeners; true when it ends cancelled. */
    boolean post(Event event);
}
