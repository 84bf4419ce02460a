// Stand-in for the game server's entity store: a system that the server calls for each event of its type on an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public abstract class EntityEventSystem<ECS_TYPE, EventType> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() { return eventType; }

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, EventType event);

    public abstract Query<ECS_TYPE> getQuery();

    public abstract Set<Dependency<ECS_TYPE>> getDependencies();

    public abstract SystemGroup<ECS_TYPE> getGroup();
}
