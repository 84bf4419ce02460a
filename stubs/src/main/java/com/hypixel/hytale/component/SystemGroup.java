// Stand-in for the game server's entity store: a group of systems that run together.
package com.hypixel.hytale.component;

public class SystemGroup<ECS_TYPE> {
}
