// Stand-in for Forge 1.20.1's EventBus (net.minecraftforge.eventbus): calls the listeners of an event's type by
// priority, skipping those that do not receive cancelled events once it is cancelled.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Listener<?>> listeners = new ArrayList<>();

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        listeners.add(new Listener<>(priority, receiveCancelled, eventType, consumer));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    @Override
    public boolean post(Event event) {
        for (Listener<?> listener : listeners) {
            if (listener.receiveCancelled() || !event.isCanceled()) {
                listener.offer(event);
            }
        }
        return event.isCanceled();
    }

    private record Listener<T extends Event>(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        void offer(Event event) {
            if (eventType.isInstance(event)) {
                consumer.accept(eventType.cast(event));
            }
        }
    }
}
