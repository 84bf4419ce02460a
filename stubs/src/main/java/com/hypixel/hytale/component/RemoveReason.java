// Stand-in for the game server's entity store: why an entity is removed.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
