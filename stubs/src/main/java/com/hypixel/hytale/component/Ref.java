// Stand-in for the game server's entity store: a reference to one entity, invalid once the entity is removed.
package com.hypixel.hytale.component;

public class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS_TYPE> getStore() { return store; }

    public int getIndex() { return index; }

    public boolean isValid() { return valid; }

    void invalidate() { valid = false; }
}
