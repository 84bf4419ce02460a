// Stand-in for the game server: the component that holds an entity's movement states.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MovementStatesComponent {
    private static final ComponentType<EntityStore, MovementStatesComponent> COMPONENT_TYPE = new ComponentType<>();
    private final MovementStates movementStates = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() { return COMPONENT_TYPE; }

    public MovementStates getMovementStates() { return movementStates; }
}
