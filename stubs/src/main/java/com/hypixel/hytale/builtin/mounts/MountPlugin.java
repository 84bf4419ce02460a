// Stand-in for the game server: the mounts module, which hands out the NPC mount component type.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MountPlugin {
    private static final MountPlugin INSTANCE = new MountPlugin();

    public static MountPlugin getInstance() { return INSTANCE; }

    public ComponentType<EntityStore, NPCMountComponent> getMountComponentType() { return NPCMountComponent.getComponentType(); }
}
