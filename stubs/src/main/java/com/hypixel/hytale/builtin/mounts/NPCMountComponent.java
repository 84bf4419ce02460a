// Stand-in for the game server: the component of an NPC that a player rides, with its owner and the role it was created from.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCMountComponent {
    private static final ComponentType<EntityStore, NPCMountComponent> COMPONENT_TYPE = new ComponentType<>();
    private final PlayerRef ownerPlayerRef;
    private final int originalRoleIndex;

    public NPCMountComponent(PlayerRef ownerPlayerRef, int originalRoleIndex) {
        this.ownerPlayerRef = ownerPlayerRef;
        this.originalRoleIndex = originalRoleIndex;
    }

    public static ComponentType<EntityStore, NPCMountComponent> getComponentType() { return COMPONENT_TYPE; }

    public PlayerRef getOwnerPlayerRef() { return ownerPlayerRef; }

    public int getOriginalRoleIndex() { return originalRoleIndex; }
}
