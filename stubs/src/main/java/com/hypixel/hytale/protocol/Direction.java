// Stand-in for the game server's network protocol: a direction sent to clients.
package com.hypixel.hytale.protocol;

public class Direction {
}
