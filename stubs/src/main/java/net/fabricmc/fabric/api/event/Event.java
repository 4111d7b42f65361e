// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: only what the Alsazo mod and the host use.
package net.fabricmc.fabric.api.event;

/** An event: listeners are registered, and {@link #invoker()} calls them all. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
