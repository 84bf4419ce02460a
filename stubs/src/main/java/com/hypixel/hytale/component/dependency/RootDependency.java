// Stand-in for the game server's entity store: ordering against the root of all systems; this stand-in runs systems in registration order.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<ECS_TYPE> implements Dependency<ECS_TYPE> {
    public static <ECS_TYPE> Set<Dependency<ECS_TYPE>> lastSet() { return Set.of(new RootDependency<>()); }
}
