// Stand-in for the game server: the NPC component of an entity, with its role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> COMPONENT_TYPE = new ComponentType<>();
    private final String roleName;

    public NPCEntity(String roleName) {
        this.roleName = roleName;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return COMPONENT_TYPE; }

    public String getRoleName() { return roleName; }
}
