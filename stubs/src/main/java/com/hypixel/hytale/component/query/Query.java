// Stand-in for the game server's entity store: which entities a system or a chunk walk is for.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

public interface Query<ECS_TYPE> {
    boolean test(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref);
}
