// Stand-in for the game server's entity store: changes deferred by a system; the plug-in defers none through it.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS_TYPE> {
}
