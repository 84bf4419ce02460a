// Stand-in for the game server's math: a rotation as pitch, yaw and roll.
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    private final float pitch;
    private final float yaw;
    private final float roll;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public float yaw() { return yaw; }
}
