// Stand-in for Mixin's CallbackInfo (org.spongepowered:mixin): what an @Inject handler gets for a void method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** As in Mixin, cancelling a callback that was not declared cancellable is an error. */
    public void cancel() {
        if (!cancellable) {
            // Mixin throws its own CancellationException here instead.
            throw new IllegalStateException("The callback for " + name + " is not cancellable");
        }
        cancelled = true;
    }
}
