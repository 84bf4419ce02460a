package de.fenmenex.tamefly;

import com.hypixel.hytale.server.core.universe.world.World;

/**
 * Block access for the barrier platform: reads, places and breaks one block through the world.
 * Must be called on the world's thread.
 */
final class BlockAccess {

    private BlockAccess() {}

    /** The id of the block at that place, 0 when it is empty. */
    static int getBlock(World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    /**
     * Both values go to the world unchanged; nothing here checks the block key or the thread it
     * runs on.
     */
    static void setBlock(World world, int x, int y, int z, String blockKey, int settings) {
        world.setBlock(x, y, z, blockKey, settings);
    }

    static void breakBlock(World world, int x, int y, int z, int settings) {
        world.breakBlock(x, y, z, settings);
    }
}
