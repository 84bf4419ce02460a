// Stand-in for the game server's entity store: the key of one resource of a store.
package com.hypixel.hytale.component;

public class ResourceType<ECS_TYPE, T> {
}
