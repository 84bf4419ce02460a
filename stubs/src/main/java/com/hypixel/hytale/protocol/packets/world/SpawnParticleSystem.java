// Stand-in for the game server's network protocol: the packet that shows a particle system at a position.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

public class SpawnParticleSystem {
    private final String particleSystemId;
    private final Position position;

    /** Rotation, scale, color and the last value are not shown by this stand-in. */
    public SpawnParticleSystem(String particleSystemId, Position position, Direction rotation, float scale,
                               Object color, float last) {
        this.particleSystemId = particleSystemId;
        this.position = position;
    }

    @Override
    public String toString() { return "SpawnParticleSystem " + particleSystemId + " at " + position; }
}
