// Stand-in for the game server's entity store: a set of component types; the empty one matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {
    public static <ECS_TYPE> Archetype<ECS_TYPE> empty() { return new Archetype<>(); }

    @Override
    public boolean test(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref) { return true; }
}
