// Stand-in for the game server's entity store: a run of entities handed to a system, each read by its index in the chunk.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Ref<ECS_TYPE>> refs;

    public ArchetypeChunk(Store<ECS_TYPE> store, List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() { return refs.size(); }

    public <T> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(refs.get(index), type);
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) { return refs.get(index); }
}
