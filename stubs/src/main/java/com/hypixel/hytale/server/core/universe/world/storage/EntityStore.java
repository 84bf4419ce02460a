// Stand-in for the game server: a world's entity store, with the resource that finds players near a point.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    private final World world;
    private final Store<EntityStore> store = new Store<>(this);

    public EntityStore(World world) {
        this.world = world;
        store.putResource(EntityModule.get().getPlayerSpatialResourceType(), new SpatialResource<Ref<EntityStore>, EntityStore>(
            (point, radius, results) -> store.forEachChunk(PlayerRef.getComponentType(), (chunk, buffer) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    TransformComponent transform = chunk.getComponent(i, TransformComponent.getComponentType());
                    if (transform != null && transform.getPosition().distance(point) <= radius) {
                        results.add(chunk.getReferenceTo(i));
                    }
                }
            })));
    }

    public World getWorld() { return world; }

    public Store<EntityStore> getStore() { return store; }
}
