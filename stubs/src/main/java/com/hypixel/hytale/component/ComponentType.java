// Stand-in for the game server's entity store: the key of one kind of component; as a query it matches the entities that have one.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class ComponentType<ECS_TYPE, T> implements Query<ECS_TYPE> {
    @Override
    public boolean test(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref) {
        return store.getComponent(ref, this) != null;
    }
}
