// Stand-in for the game server's network protocol: the movement keys and states of an entity.
package com.hypixel.hytale.protocol;

public class MovementStates {
    public boolean jumping;
    public boolean crouching;
    public boolean sprinting;
    public boolean onGround;
}
