// Stand-in for the game server: the NPC roles, read from the game's assets, and the spawning of NPCs.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final List<String> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() { return INSTANCE; }

    /** Registers the roles that the server reads from its assets at start. */
    public void setRoles(List<String> roleNames) {
        roles.clear();
        roles.addAll(roleNames);
    }

    /** The index of a registered role, -1 when it is unknown. */
    public int getIndex(String roleName) { return roles.indexOf(roleName); }

    /** Puts an NPC of the role into the store; null for an unknown role. The last two are not used here. */
    public Ref<EntityStore> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position, Rotation3f rotation,
                                        Object model, Object onSpawned) {
        if (roleIndex < 0 || roleIndex >= roles.size()) return null;
        Ref<EntityStore> ref = store.addEntity();
        store.putComponent(ref, NPCEntity.getComponentType(), new NPCEntity(roles.get(roleIndex)));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation));
        store.putComponent(ref, MovementStatesComponent.getComponentType(), new MovementStatesComponent());
        return ref;
    }
}
