// Stand-in for the game server: a connected player; what is sent to the player's client is printed.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;
    private final PacketHandler packetHandler = new PacketHandler();

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return COMPONENT_TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public Ref<EntityStore> getReference() { return reference; }

    public void sendMessage(Message message) { System.out.println("[" + username + "] " + message.getRawText()); }

    public PacketHandler getPacketHandler() { return packetHandler; }

    public class PacketHandler {
        public void writeNoCache(Object packet) { System.out.println("[" + username + "] packet " + packet); }
    }
}
