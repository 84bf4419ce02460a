// Stand-in for the game server's network protocol: a position sent to clients.
package com.hypixel.hytale.protocol;

public class Position {
    private final double x;
    private final double y;
    private final double z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() { return x + " " + y + " " + z; }
}
