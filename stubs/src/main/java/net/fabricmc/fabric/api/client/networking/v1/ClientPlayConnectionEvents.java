// Stand-in for Fabric API's ClientPlayConnectionEvents, not Fabric's code. The network handler and
// packet sender are not modelled by the stand-in.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(listeners -> (handler, sender, client) ->
            listeners.forEach(listener -> listener.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) ->
            listeners.forEach(listener -> listener.onPlayDisconnect(handler, client)));

    private ClientPlayConnectionEvents() {
    }

    public interface Join {
        void onPlayReady(Object handler, Object sender, class_310 client);
    }

    public interface Disconnect {
        void onPlayDisconnect(Object handler, class_310 client);
    }
}
