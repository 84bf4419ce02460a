// Stand-in for the game server: a world with its own thread, its entity store and its blocks.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World {
    /** Block ids: the index of the block's key in this list; 0 is empty. */
    private static final List<String> BLOCK_KEYS = new CopyOnWriteArrayList<>(List.of("Empty"));
    private final String name;
    private final EntityStore entityStore = new EntityStore(this);
    private final ExecutorService thread;
    /** Block keys by position, ordered by y, x, z. */
    private final Map<List<Integer>, String> blocks = new ConcurrentSkipListMap<>(
        Comparator.<List<Integer>, Integer>comparing(p -> p.get(1)).thenComparing(p -> p.get(0)).thenComparing(p -> p.get(2)));

    public World(String name) {
        this.name = name;
        thread = Executors.newSingleThreadExecutor(runnable -> {
            Thread worldThread = new Thread(runnable, "WorldThread - " + name);
            worldThread.setDaemon(true);
            return worldThread;
        });
    }

    public String getName() { return name; }

    public EntityStore getEntityStore() { return entityStore; }

    /** Runs the task on this world's thread. */
    public void execute(Runnable task) { thread.execute(task); }

    /** The id of the block at that place, 0 for empty. */
    public int getBlock(int x, int y, int z) {
        String key = blocks.get(List.of(x, y, z));
        return key == null ? 0 : BLOCK_KEYS.indexOf(key);
    }

    /** Settings are not used by this stand-in. */
    public void setBlock(int x, int y, int z, String blockKey, int settings) {
        if (!BLOCK_KEYS.contains(blockKey)) BLOCK_KEYS.add(blockKey);
        blocks.put(List.of(x, y, z), blockKey);
    }

    public void breakBlock(int x, int y, int z, int settings) { blocks.remove(List.of(x, y, z)); }

    /** Every block that is not empty, by its x, y, z. */
    public Map<List<Integer>, String> getBlocks() { return blocks; }
}
