// Stand-in for Forge's ClientPlayerNetworkEvent: the client player's connection events, of which the
// mod listens to LoggingOut.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
