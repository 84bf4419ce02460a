// Stand-in for the game server's entity store: entities with their components, and the store's resources.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Object> resources = new HashMap<>();
    private int nextIndex;

    public Store(ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    public ECS_TYPE getExternalData() { return externalData; }

    public Ref<ECS_TYPE> addEntity() {
        Ref<ECS_TYPE> ref = new Ref<>(this, nextIndex++);
        entities.put(ref, new HashMap<>());
        return ref;
    }

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        entities.get(ref).put(type, component);
    }

    public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        entities.get(ref).remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public void removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        if (entities.remove(ref) != null) ref.invalidate();
    }

    /** Hands the entities that match the query to the consumer, all in one chunk. */
    public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        List<Ref<ECS_TYPE>> matching = new ArrayList<>();
        for (Ref<ECS_TYPE> ref : entities.keySet()) {
            if (query.test(this, ref)) matching.add(ref);
        }
        consumer.accept(new ArchetypeChunk<>(this, matching), new CommandBuffer<>());
    }

    public <T> void putResource(ResourceType<ECS_TYPE, T> type, T resource) {
        resources.put(type, resource);
    }

    @SuppressWarnings("unchecked")
    public <T> T getResource(ResourceType<ECS_TYPE, T> type) {
        return (T) resources.get(type);
    }
}
