/*
 * Carries the behavior, mob and the mob's sorter mode for a pickup in progress on the current
 * thread. begin captures the mode once, current returns it or null, and end must follow begin or
 * the state stays attached to the thread.
 */
package com.example.coppergolemsmartsorter;

public final class PickupContext {

    public static final class State {
        public final Object behavior;
        public final Object mob;
        public final int mode;

        State(Object behavior, Object mob, int mode) {
            this.behavior = behavior;
            this.mob = mob;
            this.mode = mode;
        }
    }

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private PickupContext() {}

    public static void begin(Object behavior, Object mob) {
        int mode = SorterModeManager.getMode(mob);
        CURRENT.set(new State(behavior, mob, mode));
    }

    public static State current() {
        return CURRENT.get();
    }

    public static void end() {
        CURRENT.remove();
    }
}
