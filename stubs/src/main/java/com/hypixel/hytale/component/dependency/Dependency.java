// Stand-in for the game server's entity store: an ordering constraint of a system.
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS_TYPE> {
}
