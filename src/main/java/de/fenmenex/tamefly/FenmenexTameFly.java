/*
 * Turns player hits into taming and flight upgrades, and holds an invisible barrier platform under
 * players riding a tamed flying mount. setup reads the config, fills the role tables, registers
 * two damage-event systems and the /fly command. start restores platform blocks saved at the last
 * shutdown, then schedules a 5-second purge of taming state and a 50 ms flight tick that runs
 * processFlyingMounts on each world's own thread. Taming progress, cooldowns and the per-player
 * FlyState map are shared between those scheduled threads, the world threads, the command and
 * shutdown, which saves the recorded platform blocks before clearing everything.
 */
package de.fenmenex.tamefly;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Fenmenex Tame & Fly
 *
 * - Hitting a predator with the taming item tames it after hitsRequired hits.
 * - Hitting a tamed animal with the upgrade item turns it into a tamed flying mount.
 * - While riding a tamed flying mount, Space = rise, Shift/Ctrl = descend; a barrier platform holds the mount up.
 * - /fly toggles flight.
 */
public class FenmenexTameFly extends JavaPlugin {

    // ==================== CONFIG ====================

    private static class TamingConfig {
        /**
         * Gson writes this field into a newly created config.json along with the others, so the
         * text appears as a hint for whoever edits the file; no code reads it.
         */
        String _info = "tamingItem: item for taming predators. upgradeItem: item to upgrade tamed to flying. " +
                       "allTameable/allFlyable: defaults for all animals. Overrides: per-animal control.";

        /**
         * Matched by substring against the held item's id, not by equality, in TamingDamageSystem.
         */
        String tamingItem = "Tool_Feedbag";
        /**
         * loadConfig raises values below 1 to 1, and 1 means the first hit tames.
         */
        int hitsRequired = 3;
        /**
         * Hits further apart than this restart the count, and the cleanup task drops progress
         * older than this; loadConfig enforces at least 5.
         */
        int hitTimeoutSeconds = 30;
        /**
         * Seconds a player must wait after a tame before the next one; 0 disables the cooldown.
         */
        int cooldownAfterTameSeconds = 60;
        String upgradeItem = "Ingredient_Feathers_Light";

        boolean allTameable = true;
        boolean allFlyable = true;

        /**
         * Keys are wild role names such as "Wolf_Black"; an entry wins over allTameable, even when
         * it is false.
         */
        Map<String, Boolean> tameableOverrides = new HashMap<>();
        /**
         * Keys are tamed role names with the "Tamed_" prefix, because that is the role
         * UpgradeDamageSystem passes to isAnimalFlyable.
         */
        Map<String, Boolean> flyableOverrides = new HashMap<>();
    }

    /**
     * Replaced wholesale by loadConfig when config.json parses to a non-null object.
     */
    private TamingConfig config = new TamingConfig();

    // ==================== TAMING ====================

    private final Map<String, String> tamingMap = new HashMap<>();
    /**
     * One entry per player UUID, so a player tames one animal type at a time. It is concurrent
     * because the cleanup task prunes it on the scheduler thread while damage events update it on
     * world threads.
     */
    private final ConcurrentHashMap<UUID, TamingProgress> tamingProgress = new ConcurrentHashMap<>();
    /**
     * Value is the epoch millisecond at which the player's cooldown ends; entries past it are
     * purged by the cleanup task.
     */
    private final ConcurrentHashMap<UUID, Long> tamingCooldowns = new ConcurrentHashMap<>();
    /**
     * Kept so shutdown can cancel the purge task.
     */
    private ScheduledFuture<?> cleanupTask = null;

    // ==================== FLIGHT ====================

    private static final int PLATFORM_RADIUS = 2;    // 5×5 underfoot
    /**
     * Multiplies the rider's per-tick movement to push the platform ahead of travel; see
     * updatePlatform.
     */
    private static final double PLATFORM_LEAD_TICKS = 4.0;
    /**
     * Period of the flight tick; the 4000 ms climb window in updatePlatform equals 80 of these
     * ticks.
     */
    private static final int TICK_INTERVAL_MS = 50;
    /**
     * Not read anywhere; updatePlatform clamps the platform with its own literals 1 and
     * 318.
     */
    private static final double MAX_HEIGHT = 300.0;
    private static final double MIN_HEIGHT = 2.0;
    /**
     * Passed unchanged to every BlockAccess set and break call made for platform blocks.
     */
    private static final int BLOCK_SETTINGS = 0b00000000000000000000110000000100;

    /**
     * Role names only; start turns them into NPCPlugin indices in flyingMountIndices, which is
     * what the tick compares.
     */
    private final Set<String> flyingMountTypes = new HashSet<>();
    /**
     * Compared against NPCMountComponent.getOriginalRoleIndex(); names NPCPlugin does not know
     * never get an index and so never get a platform.
     */
    private final Set<Integer> flyingMountIndices = new HashSet<>();
    /**
     * Keyed by player UUID. Written by every world's tick, by /fly and by loading saved state, so
     * it must stay concurrent.
     */
    private final ConcurrentHashMap<UUID, FlyState> flyingPlayers = new ConcurrentHashMap<>();
    /**
     * Stays null when initComponentTypes cannot resolve it, and start then skips the flight tick
     * entirely.
     */
    private ComponentType<EntityStore, NPCMountComponent> npcMountType;
    /**
     * Kept so shutdown can cancel the flight tick.
     */
    private ScheduledFuture<?> flyTask;

    // ==================== INNER CLASSES ====================

    private static class TamingProgress {
        /**
         * The role being tamed; a hit on a different role starts new progress instead of counting.
         */
        final String wildRole;
        final String tamedRole;
        int hits;
        long lastHitTime;
        TamingProgress(String wildRole, String tamedRole) {
            this.wildRole = wildRole;
            this.tamedRole = tamedRole;
            // The constructor itself counts as the first hit.
            this.hits = 1;
            this.lastHitTime = System.currentTimeMillis();
        }
    }

    /**
     * Per-player runtime state: the barrier blocks currently placed for the player
     * and the world they were placed in.
     */
    private static class FlyState {
        final Set<Long> placedBlocks = new HashSet<>();   // packed block positions
        final String worldName;
        boolean prevJump;   // jump state of the previous tick (edge detection)
        boolean climbing;   // jump climb in progress: no platform below the climb start
        int climbStartY;    // y-level of the take-off block
        int ratchetY;       // highest y-level reached during the climb
        long climbSince;    // when the climb window started
        /**
         * NaN marks "no previous position yet", so the first platform after a new state gets no
         * lead offset.
         */
        double lastX = Double.NaN;
        double lastZ = Double.NaN;

        FlyState(String worldName) {
            this.worldName = worldName;
        }
    }

    // ==================== CONSTRUCTOR ====================

    public FenmenexTameFly(@Nonnull JavaPluginInit init) {
        // Passes the platform's init data to JavaPlugin.
        super(init);
    }

    // ==================== SETUP & START ====================

    @Override
    protected void setup() {
        // Config is loaded first because both damage systems and start read it.
        loadConfig();
        initTamingMap();
        initFlyingMountTypes();
        // Must run before start, which checks npcMountType to decide whether flight runs at all.
        initComponentTypes();

        // Both systems receive every Damage event and filter inside handle; TamingDamageSystem and
        // UpgradeDamageSystem react to different held items.
        getEntityStoreRegistry().registerSystem(new TamingDamageSystem());
        getEntityStoreRegistry().registerSystem(new UpgradeDamageSystem());

        // The command holds this plugin so it can reach flyingPlayers and removeAllBlocks.
        getCommandRegistry().registerCommand(new FlyCommand(this));
    }

    @Override
    protected void start() {
        // Pick up platform blocks recorded at the last shutdown so they get removed.
        loadPersistentState();

        // Purge every 5 seconds, starting 5 seconds after start.
        cleanupTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Swallowing exceptions keeps the fixed-rate task alive, since a
            // ScheduledExecutorService stops repeating a task whose run throws.
            try {
                long now = System.currentTimeMillis();
                long timeout = config.hitTimeoutSeconds * 1000L;
                // With the default 30 s timeout, progress whose last hit is more than 30 000 ms
                // old is dropped, matching the reset rule in handle.
                tamingProgress.entrySet().removeIf(e -> now - e.getValue().lastHitTime > timeout);
                // Removes cooldowns whose end time has passed; the check in handle is then
                // bypassed naturally.
                tamingCooldowns.entrySet().removeIf(e -> now > e.getValue());
            } catch (Exception ignored) {}
        }, 5, 5, TimeUnit.SECONDS);

        // Flight depends entirely on the mount component type; without it taming and upgrading
        // still work.
        if (npcMountType != null) {
            NPCPlugin npcPlugin = NPCPlugin.get();
            for (String typeName : flyingMountTypes) {
                // Indices are looked up once here; a negative index means the role is not
                // registered and the name is skipped.
                int idx = npcPlugin.getIndex(typeName);
                if (idx >= 0) flyingMountIndices.add(idx);
            }
            // The executor only dispatches; world.execute queues processFlyingMounts on each
            // world's thread so store and block access happen there.
            flyTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                try {
                    Universe.get().getWorlds().forEach((name, world) ->
                        world.execute(() -> {
                            // One world failing must not stop the tick for the others or kill the
                            // scheduled task.
                            try { processFlyingMounts(world); } catch (Exception ignored) {}
                        }));
                } catch (Exception ignored) {}
            }, TICK_INTERVAL_MS, TICK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a run already in progress finish instead of interrupting it.
        if (cleanupTask != null) cleanupTask.cancel(false);
        if (flyTask != null) flyTask.cancel(false);
        // Must run before flyingPlayers.clear() below, since it reads that map.
        savePersistentState();   // persist placed blocks for cleanup on next start
        // In-memory taming progress and cooldowns are not saved, so they reset on restart.
        tamingProgress.clear();
        tamingCooldowns.clear();
        flyingPlayers.clear();
    }

    // ==================== PERSISTENT STATE ====================

    private static final String FLYSTATE_FILE = "flystate.json";

    /**
     * Gson shape of one flyer in flystate.json, keyed by the player's UUID string in the outer
     * map.
     */
    private static class PersistedFlyer {
        String worldName;
        List<Long> placedBlocks;   // packed block positions currently in the world
    }

    /**
     * flystate.json lives beside config.json in the plugin's data directory.
     */
    private Path flystateFile() {
        return getDataDirectory().resolve(FLYSTATE_FILE);
    }

    /** Write every flyer's placed blocks to disk. Called on shutdown.
     *  An empty flyer set deletes the file. */
    private void savePersistentState() {
        try {
            // Keys are UUID strings so the JSON object can be read back with UUID.fromString.
            Map<String, PersistedFlyer> out = new HashMap<>();
            for (Map.Entry<UUID, FlyState> e : flyingPlayers.entrySet()) {
                FlyState s = e.getValue();
                // Flyers with no recorded blocks have nothing to clean, so they are left out.
                if (s == null || s.worldName == null || s.placedBlocks.isEmpty()) continue;
                PersistedFlyer pf = new PersistedFlyer();
                pf.worldName = s.worldName;
                // Copied into a list because the live set keeps changing on world threads.
                pf.placedBlocks = new ArrayList<>(s.placedBlocks);
                out.put(e.getKey().toString(), pf);
            }
            Path p = flystateFile();
            // Deleting the file when nobody has blocks keeps start from restoring stale entries.
            if (out.isEmpty()) {
                Files.deleteIfExists(p);
            } else {
                Files.createDirectories(p.getParent());
                Files.write(p, new GsonBuilder().setPrettyPrinting().create()
                        .toJson(out).getBytes());
            }
        } catch (Exception ignored) {}
    }

    /** Restore persisted state from the previous session: re-register each flyer with
     *  its recorded blocks, so processFlyingMounts removes them if the player is no
     *  longer flying. The file is deleted once read. */
    private void loadPersistentState() {
        try {
            Path p = flystateFile();
            if (!Files.exists(p)) return;
            // Uses the platform default charset, the same one savePersistentState writes with via
            // getBytes.
            String json = new String(Files.readAllBytes(p));
            // TypeToken keeps the generic Map<String, PersistedFlyer> type for Gson, which a plain
            // class literal would lose.
            Type t = new TypeToken<Map<String, PersistedFlyer>>() {}.getType();
            // An empty file yields null, handled on the next line.
            Map<String, PersistedFlyer> in = new Gson().fromJson(json, t);
            if (in == null) return;
            for (Map.Entry<String, PersistedFlyer> e : in.entrySet()) {
                // The per-entry try means a malformed UUID key skips only that entry.
                try {
                    UUID uuid = UUID.fromString(e.getKey());
                    PersistedFlyer pf = e.getValue();
                    if (pf == null || pf.worldName == null || pf.placedBlocks == null) continue;
                    // Restored states only carry the world name and blocks. On the first tick in
                    // that world the player is either absent from the active set, so all blocks
                    // get removed, or riding, so updatePlatform breaks the ones outside the new
                    // 5×5.
                    FlyState s = new FlyState(pf.worldName);
                    s.placedBlocks.addAll(pf.placedBlocks);
                    flyingPlayers.put(uuid, s);
                } catch (Exception ignored) {}
            }
            // Deleting after reading prevents the same blocks being restored again on a later
            // start.
            Files.deleteIfExists(p);
        } catch (Exception ignored) {}
    }

    // ==================== CONFIG LOADING ====================

    private void loadConfig() {
        // The config file is config.json in the plugin data directory.
        Path dataDir = getDataDirectory();
        Path configFile = dataDir.resolve("config.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (Files.exists(configFile)) {
                // A file missing the override maps leaves them null, so they are replaced below.
                // The lookups in isAnimalTameable and isAnimalFlyable depend on this.
                // An empty file reads as null and keeps the defaults.
                TamingConfig loaded = gson.fromJson(new String(Files.readAllBytes(configFile)), TamingConfig.class);
                // Replacing the whole object means any field missing from the file takes Gson's
                // default for that type, not the value set in TamingConfig.
                if (loaded != null) config = loaded;
                if (config.tameableOverrides == null) config.tameableOverrides = new HashMap<>();
                if (config.flyableOverrides == null) config.flyableOverrides = new HashMap<>();
            } else {
                Files.createDirectories(dataDir);
                // First run writes the defaults so there is a file to edit.
                Files.write(configFile, gson.toJson(config).getBytes());
            }
        } catch (IOException | JsonParseException e) { /* use defaults */ }
        // Clamps run on every path, whether the values were loaded, defaulted or the read failed;
        // e.g. hitsRequired 0 becomes 1 and hitTimeoutSeconds 2 becomes 5.
        if (config.hitsRequired < 1) config.hitsRequired = 1;
        if (config.hitTimeoutSeconds < 5) config.hitTimeoutSeconds = 5;
        if (config.cooldownAfterTameSeconds < 0) config.cooldownAfterTameSeconds = 0;
    }

    /**
     * Returns the override for the wild role when present, otherwise allTameable; e.g. {"Fox":
     * false} with allTameable true makes foxes untameable.
     */
    private boolean isAnimalTameable(String roleName) {
        Boolean override = config.tameableOverrides.get(roleName);
        if (override != null) return override;
        return config.allTameable;
    }

    /**
     * Returns the override for the "Tamed_…" role when present, otherwise allFlyable.
     */
    private boolean isAnimalFlyable(String roleName) {
        Boolean override = config.flyableOverrides.get(roleName);
        if (override != null) return override;
        return config.allFlyable;
    }

    // ==================== TAMING MAP ====================

    private void initTamingMap() {
        // Wild role → tamed role. Only roles listed here can be tamed at all; the tamed role must
        // also be registered with NPCPlugin or doTame reports a failure.
        tamingMap.put("Wolf_Black", "Tamed_Wolf_Black");
        tamingMap.put("Wolf_White", "Tamed_Wolf_White");
        tamingMap.put("Bear_Grizzly", "Tamed_Bear_Grizzly");
        tamingMap.put("Bear_Polar", "Tamed_Bear_Polar");
        tamingMap.put("Fox", "Tamed_Fox");
        tamingMap.put("Hyena", "Tamed_Hyena");
        tamingMap.put("Leopard_Snow", "Tamed_Leopard_Snow");
        tamingMap.put("Tiger_Sabertooth", "Tamed_Tiger_Sabertooth");
        tamingMap.put("Emberwulf", "Tamed_Emberwulf");
        tamingMap.put("Fen_Stalker", "Tamed_Fen_Stalker");
        tamingMap.put("Snapdragon", "Tamed_Snapdragon");
        tamingMap.put("Yeti", "Tamed_Yeti");
        tamingMap.put("Crocodile", "Tamed_Crocodile");
        tamingMap.put("Raptor_Cave", "Tamed_Raptor_Cave");
        tamingMap.put("Rex_Cave", "Tamed_Rex_Cave");
        tamingMap.put("Toad_Rhino", "Tamed_Toad_Rhino");
        tamingMap.put("Toad_Rhino_Magma", "Tamed_Toad_Rhino_Magma");
        tamingMap.put("Larva_Silk", "Tamed_Larva_Silk");
        tamingMap.put("Molerat", "Tamed_Molerat");
        tamingMap.put("Rat", "Tamed_Rat");
        tamingMap.put("Scorpion", "Tamed_Scorpion");
        tamingMap.put("Slug_Magma", "Tamed_Slug_Magma");
        tamingMap.put("Snake_Cobra", "Tamed_Snake_Cobra");
        tamingMap.put("Snake_Marsh", "Tamed_Snake_Marsh");
        tamingMap.put("Snake_Rattle", "Tamed_Snake_Rattle");
        tamingMap.put("Spider", "Tamed_Spider");
        tamingMap.put("Spider_Cave", "Tamed_Spider_Cave");
        tamingMap.put("Frog_Blue", "Tamed_Frog_Blue");
        tamingMap.put("Frog_Green", "Tamed_Frog_Green");
        tamingMap.put("Frog_Orange", "Tamed_Frog_Orange");
        tamingMap.put("Gecko", "Tamed_Gecko");
        tamingMap.put("Meerkat", "Tamed_Meerkat");
        tamingMap.put("Mouse", "Tamed_Mouse");
        tamingMap.put("Squirrel", "Tamed_Squirrel");
        tamingMap.put("Snail_Frost", "Tamed_Snail_Frost");
        tamingMap.put("Snail_Magma", "Tamed_Snail_Magma");
        tamingMap.put("Cactee", "Tamed_Cactee");
    }

    /**
     * Riding any of these makes the player a flyer; UpgradeDamageSystem can only produce the ones
     * whose "Tamed_" base role exists.
     */
    private void initFlyingMountTypes() {
        String[] types = {
            "Tamed_Flying_Antelope", "Tamed_Flying_Armadillo",
            "Tamed_Flying_Bear_Grizzly", "Tamed_Flying_Bear_Polar",
            "Tamed_Flying_Bison_Calf", "Tamed_Flying_Bison",
            "Tamed_Flying_Boar", "Tamed_Flying_Boar_Piglet",
            "Tamed_Flying_Bunny",
            "Tamed_Flying_Cactee",
            "Tamed_Flying_Camel_Calf",
            "Tamed_Flying_Chicken_Chick", "Tamed_Flying_Chicken_Desert_Chick",
            "Tamed_Flying_Chicken_Desert", "Tamed_Flying_Chicken",
            "Tamed_Flying_Cow_Calf", "Tamed_Flying_Cow",
            "Tamed_Flying_Crocodile",
            "Tamed_Flying_Deer_Doe", "Tamed_Flying_Deer_Stag",
            "Tamed_Flying_Emberwulf", "Tamed_Flying_Fen_Stalker",
            "Tamed_Flying_Fox",
            "Tamed_Flying_Frog_Blue", "Tamed_Flying_Frog_Green", "Tamed_Flying_Frog_Orange",
            "Tamed_Flying_Gecko",
            "Tamed_Flying_Goat", "Tamed_Flying_Goat_Kid",
            "Tamed_Flying_Hatworm",
            "Tamed_Flying_Horse_Foal",
            "Tamed_Flying_Hyena",
            "Tamed_Flying_Larva_Silk",
            "Tamed_Flying_Leopard_Snow",
            "Tamed_Flying_Lizard_Sand",
            "Tamed_Flying_Meerkat",
            "Tamed_Flying_Molerat",
            "Tamed_Flying_Moose_Bull", "Tamed_Flying_Moose_Cow",
            "Tamed_Flying_Mosshorn", "Tamed_Flying_Mosshorn_Plain",
            "Tamed_Flying_Mouflon", "Tamed_Flying_Mouflon_Lamb",
            "Tamed_Flying_Mouse",
            "Tamed_Flying_Pig", "Tamed_Flying_Pig_Piglet",
            "Tamed_Flying_Pig_Wild", "Tamed_Flying_Pig_Wild_Piglet",
            "Tamed_Flying_Rabbit",
            "Tamed_Flying_Ram_Lamb",
            "Tamed_Flying_Raptor_Cave",
            "Tamed_Flying_Rat",
            "Tamed_Flying_Rex_Cave",
            "Tamed_Flying_Scorpion",
            "Tamed_Flying_Sheep", "Tamed_Flying_Sheep_Lamb",
            "Tamed_Flying_Slug_Magma",
            "Tamed_Flying_Snail_Frost", "Tamed_Flying_Snail_Magma",
            "Tamed_Flying_Snake_Cobra", "Tamed_Flying_Snake_Marsh", "Tamed_Flying_Snake_Rattle",
            "Tamed_Flying_Snapdragon",
            "Tamed_Flying_Spark_Living",
            "Tamed_Flying_Spider_Cave", "Tamed_Flying_Spider",
            "Tamed_Flying_Squirrel",
            "Tamed_Flying_Tiger_Sabertooth",
            "Tamed_Flying_Toad_Rhino", "Tamed_Flying_Toad_Rhino_Magma",
            "Tamed_Flying_Tortoise",
            "Tamed_Flying_Trillodon",
            "Tamed_Flying_Turkey_Chick", "Tamed_Flying_Turkey",
            "Tamed_Flying_Warthog", "Tamed_Flying_Warthog_Piglet",
            "Tamed_Flying_Wolf_Black", "Tamed_Flying_Wolf_White",
            "Tamed_Flying_Yeti",
            "Tamed_Flying_Horse",
            "Tamed_Flying_Camel",
            "Tamed_Flying_Ram",
        };
        // The set removes duplicate names; it is converted to indices in start.
        for (String s : types) flyingMountTypes.add(s);
    }

    /**
     * Tries the static component getter first and falls back to MountPlugin's instance. If both
     * throw, npcMountType stays null.
     */
    private void initComponentTypes() {
        try {
            npcMountType = NPCMountComponent.getComponentType();
        } catch (Exception e) {
            try {
                npcMountType = MountPlugin.getInstance().getMountComponentType();
            } catch (Exception e2) { /* not available */ }
        }
    }

    // ==================== BLOCK POSITION PACKING ====================

    private static long packPos(int x, int y, int z) {
        // x and z get 21 bits each and y 10 bits: x occupies bits 31 to 51, y bits 21 to 30, z
        // bits 0 to 20. x and z keep their low 21 bits, so values from -1048576 to 1048575
        // round-trip; e.g. x = -1 stores as 0x1FFFFF.
        return ((long)(x & 0x1FFFFF) << 31) | ((long)(y & 0x3FF) << 21) | (long)(z & 0x1FFFFF);
    }

    private static int unpackX(long p) {
        int x = (int)((p >> 31) & 0x1FFFFF);
        // Bit 20 is the sign of the 21-bit field; setting all higher bits restores negatives, so
        // 0x1FFFFF comes back as -1 while 0x0FFFFF stays 1048575.
        return (x & 0x100000) != 0 ? x | 0xFFE00000 : x;
    }

    private static int unpackY(long p) {
        // No sign extension, so only y from 0 to 1023 round-trips; updatePlatform clamps the
        // platform height to 1..318, well inside that.
        return (int)((p >> 21) & 0x3FF);
    }

    private static int unpackZ(long p) {
        // Same 21-bit sign extension as unpackX, applied to the low bits.
        int z = (int)(p & 0x1FFFFF);
        return (z & 0x100000) != 0 ? z | 0xFFE00000 : z;
    }

    // ==================== TAMING DAMAGE SYSTEM ====================

    public class TamingDamageSystem extends EntityEventSystem<EntityStore, Damage> {

        /**
         * Subscribes to every Damage event; handle returns early for anything that is not a player
         * hitting a mapped NPC with the taming item.
         */
        public TamingDamageSystem() {
            super(Damage.class);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            Damage.Source source = damage.getSource();
            // Only damage caused by an entity can carry a player as its source.
            if (!(source instanceof Damage.EntitySource)) return;

            Ref<EntityStore> sourceRef = ((Damage.EntitySource) source).getRef();
            if (sourceRef == null || !sourceRef.isValid()) return;

            // A PlayerRef on the source distinguishes players from other attacking entities.
            PlayerRef playerRef = store.getComponent(sourceRef, PlayerRef.getComponentType());
            if (playerRef == null) return;

            Player player = store.getComponent(sourceRef, Player.getComponentType());
            if (player == null) return;

            Inventory inv = player.getInventory();
            if (inv == null) return;

            ItemStack activeItem = inv.getActiveHotbarItem();
            if (activeItem == null || activeItem.isEmpty()) return;

            String itemId = activeItem.getItemId();
            // contains() rather than equals(), so any item id that includes the configured text
            // counts as the taming item.
            if (itemId == null || !itemId.contains(config.tamingItem)) return;

            NPCEntity npcEntity = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npcEntity == null) return;

            String roleName = npcEntity.getRoleName();
            if (roleName == null) return;

            String tamedRole = tamingMap.get(roleName);
            // Roles absent from tamingMap are not tameable no matter what the overrides say.
            if (tamedRole == null) return;

            // Checked after the map lookup, so an override can only disable a mapped role, never
            // add one.
            if (!isAnimalTameable(roleName)) return;

            // Cancel damage & consume ONE taming item
            damage.setCancelled(true);
            // Setting the amount to 0 as well keeps the hit harmless for any stage that reads the
            // amount.
            damage.setAmount(0);

            try {
                // The item is taken from the active hotbar slot before the cooldown check, so a
                // hit rejected by the cooldown still uses one item.
                short slot = inv.getActiveHotbarSlot();
                inv.getHotbar().removeItemStackFromSlot(slot, 1);
            } catch (Exception ex) { /* best effort */ }

            // Tame cooldown (per player)
            UUID playerId = playerRef.getUuid();
            Long cooldownEnd = tamingCooldowns.get(playerId);
            if (cooldownEnd != null && System.currentTimeMillis() < cooldownEnd) {
                // Integer division truncates, so 12 900 ms left shows as "12s".
                long remaining = (cooldownEnd - System.currentTimeMillis()) / 1000;
                playerRef.sendMessage(Message.raw("You just tamed an animal! Wait " + remaining + "s before taming another."));
                return;
            }

            // Capture position data
            TransformComponent transform = chunk.getComponent(index, TransformComponent.getComponentType());
            if (transform == null) return;
            Vector3d position = transform.getPosition();
            Rotation3f rotation = transform.getRotation();
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            // This ref is what doTame checks and removes; if it has become invalid by then, the
            // tame silently does nothing.
            Ref<EntityStore> npcRef = chunk.getReferenceTo(index);
            if (npcRef == null || !npcRef.isValid()) return;

            // Taming progress tracking
            TamingProgress progress = tamingProgress.get(playerId);
            long now = System.currentTimeMillis();
            long timeoutMs = config.hitTimeoutSeconds * 1000L;

            // Counting continues only for the same wild role within the timeout. Example with
            // hitsRequired 3: hit 1 creates progress and shows "1/3", hit 2 shows "2/3", and hit 3
            // reaches 3 and tames. A pause longer than the timeout or a hit on another role
            // restarts at 1.
            if (progress != null && progress.wildRole.equals(roleName) && (now - progress.lastHitTime <= timeoutMs)) {
                progress.hits++;
                progress.lastHitTime = now;
                // >= rather than == so progress that somehow exceeds the requirement still tames.
                if (progress.hits >= config.hitsRequired) {
                    // Progress is removed before taming so the next hit starts a fresh count.
                    tamingProgress.remove(playerId);
                    doTame(playerRef, playerId, npcRef, tamedRole, roleName, position, rotation, world, store);
                } else {
                    playerRef.sendMessage(Message.raw("Taming " + roleName + ": " + progress.hits + "/" + config.hitsRequired));
                }
            } else {
                TamingProgress newProgress = new TamingProgress(roleName, tamedRole);
                tamingProgress.put(playerId, newProgress);
                // With hitsRequired 1, the first hit tames immediately.
                if (config.hitsRequired <= 1) {
                    doTame(playerRef, playerId, npcRef, tamedRole, roleName, position, rotation, world, store);
                } else {
                    playerRef.sendMessage(Message.raw("Taming " + roleName + ": 1/" + config.hitsRequired));
                }
            }
        }

        /**
         * Uses the empty archetype as its query; handle itself checks for NPCEntity and returns
         * early on anything else.
         */
        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        /**
         * RootDependency.lastSet() asks the scheduler to order this system after the others in its
         * group.
         */
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        /**
         * Runs in DamageModule's filter damage group, the same group as UpgradeDamageSystem.
         */
        @Nullable @Override
        public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // ==================== UPGRADE DAMAGE SYSTEM ====================

    public class UpgradeDamageSystem extends EntityEventSystem<EntityStore, Damage> {

        /**
         * Receives the same Damage events as TamingDamageSystem but only acts when the held item
         * matches upgradeItem.
         */
        public UpgradeDamageSystem() {
            super(Damage.class);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull Damage damage) {
            Damage.Source source = damage.getSource();
            if (!(source instanceof Damage.EntitySource)) return;

            Ref<EntityStore> sourceRef = ((Damage.EntitySource) source).getRef();
            if (sourceRef == null || !sourceRef.isValid()) return;

            PlayerRef playerRef = store.getComponent(sourceRef, PlayerRef.getComponentType());
            if (playerRef == null) return;

            Player player = store.getComponent(sourceRef, Player.getComponentType());
            if (player == null) return;

            Inventory inv = player.getInventory();
            if (inv == null) return;

            ItemStack activeItem = inv.getActiveHotbarItem();
            if (activeItem == null || activeItem.isEmpty()) return;

            String itemId = activeItem.getItemId();
            if (itemId == null || !itemId.contains(config.upgradeItem)) return;

            NPCEntity npcEntity = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npcEntity == null) return;

            String roleName = npcEntity.getRoleName();
            if (roleName == null) return;

            // Only roles carrying the "Tamed_" prefix, i.e. already tamed animals, qualify.
            if (!roleName.startsWith("Tamed_")) return;

            // Skip if already flying variant
            if (roleName.startsWith("Tamed_Flying_")) return;

            // A disallowed animal is protected from the hit but the upgrade item is not consumed.
            if (!isAnimalFlyable(roleName)) {
                playerRef.sendMessage(Message.raw("This animal cannot be upgraded to a flying mount."));
                damage.setCancelled(true);
                damage.setAmount(0);
                return;
            }

            // substring(6) drops the six characters of "Tamed_"; e.g. "Tamed_Wolf_Black" gives
            // "Wolf_Black" and the role "Tamed_Flying_Wolf_Black".
            final String animalName = roleName.substring(6); // remove "Tamed_" prefix
            final String flyingRole = "Tamed_Flying_" + animalName;

            NPCPlugin npcPlugin = NPCPlugin.get();
            int flyingIndex = npcPlugin.getIndex(flyingRole);
            // Returns before cancelling, so when no flying variant is registered the hit deals
            // normal damage and no item is used.
            if (flyingIndex < 0) return;

            damage.setCancelled(true);
            damage.setAmount(0);

            // Capture position etc
            TransformComponent transform = chunk.getComponent(index, TransformComponent.getComponentType());
            if (transform == null) return;
            // Copied into finals because the lambda below runs later on the world thread.
            final double x = transform.getPosition().x();
            final double y = transform.getPosition().y();
            final double z = transform.getPosition().z();
            // Only yaw is kept; the spawned mount gets pitch and roll 0.
            final float yaw = transform.getRotation().yaw();
            // Captured now so the world-thread task can check whether the entity still exists.
            final Ref<EntityStore> oldRef = chunk.getReferenceTo(index);
            final World world = store.getExternalData().getWorld();
            if (world == null) return;

            // Consume ONE upgrade item
            try {
                short slot = inv.getActiveHotbarSlot();
                // Consumed here, before the world-thread task runs, so the item is gone even if
                // the spawn later fails.
                inv.getHotbar().removeItemStackFromSlot(slot, 1);
            } catch (Exception ex) { /* best effort */ }

            // Removal and spawning are deferred with world.execute rather than done during damage
            // handling.
            world.execute(() -> {
                try {
                    // If the old entity is already gone, for example upgraded by an earlier hit,
                    // nothing is spawned and the item is not returned.
                    if (oldRef == null || !oldRef.isValid()) return;
                    // The old tamed entity is removed first and the flying variant spawned in its
                    // place.
                    store.removeEntity(oldRef, RemoveReason.REMOVE);
                    // spawnEntity returning null is treated as a failed spawn.
                    if (npcPlugin.spawnEntity(store, flyingIndex, new Vector3d(x, y, z),
                            new Rotation3f(0, yaw, 0), null, null) != null) {
                        playerRef.sendMessage(Message.raw("Upgraded " + animalName.replace("_", " ") + " to Flying Mount! Ride it and press Space to fly!"));
                        // Hearts appear 1.5 above the spawn point.
                        spawnHeartsAtPosition(x, y + 1.5, z, store);
                    } else {
                        playerRef.sendMessage(Message.raw("Upgrade failed!"));
                    }
                } catch (Exception ex) { /* best effort */ }
            });
        }

        @Nullable @Override
        public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override
        public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
        @Nullable @Override
        public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
    }

    // ==================== TAMING ====================

    private void doTame(PlayerRef playerRef, UUID playerId, Ref<EntityStore> npcRef, String tamedRole,
                        String wildRole, Vector3d position, Rotation3f rotation, World world, Store<EntityStore> store) {
        // The cooldown starts when the tame is triggered, before the world-thread task runs; e.g.
        // a 60 s cooldown sets the end to now + 60 000 ms.
        if (config.cooldownAfterTameSeconds > 0) {
            tamingCooldowns.put(playerId, System.currentTimeMillis() + config.cooldownAfterTameSeconds * 1000L);
        }

        // Swap and effects run on the world thread; this method returns before the tamed animal
        // exists.
        world.execute(() -> {
            try {
                // If the wild NPC is already gone, the tame does nothing, though the cooldown
                // above is already set.
                if (!npcRef.isValid()) return;
                store.removeEntity(npcRef, RemoveReason.REMOVE);
                NPCPlugin npcPlugin = NPCPlugin.get();
                int tamedIndex = npcPlugin.getIndex(tamedRole);
                if (tamedIndex < 0) {
                    playerRef.sendMessage(Message.raw("Taming failed - tamed variant not registered: " + tamedRole));
                    return;
                }
                // The tamed animal reuses the captured position and full rotation of the wild one.
                if (npcPlugin.spawnEntity(store, tamedIndex, position, rotation, null, null) != null) {
                    playerRef.sendMessage(Message.raw("You tamed a " + wildRole.replace("_", " ") + "!"));
                    spawnHeartsAtPosition(position.x(), position.y() + 1.5, position.z(), store);
                } else {
                    playerRef.sendMessage(Message.raw("Taming failed - could not spawn tamed animal."));
                }
            } catch (Exception ex) { /* best effort */ }
        });
    }

    // ==================== FLYING (NPCMountComponent-based detection) ====================

    /**
     * Scan for tamed flying mounts having a player as their owner and keep a platform
     * under each of them. Runs on the world thread via world.execute().
     */
    private void processFlyingMounts(World world) {
        // Works in three passes: collect every owned flying mount in this world, remove platforms
        // of this world's flyers who are no longer riding, then update platforms for the riders.
        // Must run on the world's thread, as the flight tick arranges.
        String worldName = world.getName();
        Store<EntityStore> store = world.getEntityStore().getStore();
        List<MountData> mounts = new ArrayList<>();
        Set<UUID> activePlayers = new HashSet<>();

        // Visits only chunks whose entities carry the mount component.
        store.forEachChunk(npcMountType, (chunk, cmdBuf) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCMountComponent comp = chunk.getComponent(i, npcMountType);
                if (comp == null) continue;

                // Must have an owner who is a PlayerRef
                PlayerRef ownerPlayerRef = comp.getOwnerPlayerRef();
                if (ownerPlayerRef == null) continue;

                // An owner whose entity ref is missing or invalid, for example logged out, is
                // skipped and so counts as inactive.
                Ref<EntityStore> ownerRef = ownerPlayerRef.getReference();
                if (ownerRef == null || !ownerRef.isValid()) continue;

                Ref<EntityStore> mountRef = chunk.getReferenceTo(i);
                if (mountRef == null || !mountRef.isValid()) continue;

                // Check if this mount's role is in our flying list
                int origIdx = comp.getOriginalRoleIndex();
                // Compares the mount's original role index, not its current role, against the
                // flying indices resolved at start.
                if (!flyingMountIndices.contains(origIdx)) continue;

                UUID playerUuid = ownerPlayerRef.getUuid();

                // World switch for this player? clean up old state
                FlyState existing = flyingPlayers.get(playerUuid);
                // A new rider gets an empty state in this world; an existing state from another
                // world has its blocks cleaned on that world's thread and is replaced.
                if (existing == null) {
                    flyingPlayers.put(playerUuid, new FlyState(worldName));
                } else if (!worldName.equals(existing.worldName)) {
                    cleanupStateInHomeWorld(existing);
                    flyingPlayers.put(playerUuid, new FlyState(worldName));
                }

                // Get owner (player) transform
                TransformComponent ownerTc = store.getComponent(ownerRef, TransformComponent.getComponentType());
                if (ownerTc == null) continue;
                Vector3d playerPos = ownerTc.getPosition();
                if (playerPos == null) continue;

                // Get mount transform for Y position
                TransformComponent mountTc = store.getComponent(mountRef, TransformComponent.getComponentType());
                // Falls back to the rider's y when the mount has no transform.
                double mountY = playerPos.y();
                if (mountTc != null) {
                    Vector3d mp = mountTc.getPosition();
                    if (mp != null) mountY = mp.y();
                }

                // All three default to false when the mount has no movement states.
                boolean descending = false, jumping = false, onGround = false;
                MovementStatesComponent msc = store.getComponent(mountRef, MovementStatesComponent.getComponentType());
                if (msc != null) {
                    MovementStates states = msc.getMovementStates();
                    if (states != null) {
                        // Sprinting or crouching, read from the mount's states, both count as
                        // descending.
                        descending = states.sprinting || states.crouching;
                        jumping = states.jumping;
                        onGround = states.onGround;
                    }
                }

                // Being in activePlayers is what protects a flyer's state from the removal pass
                // below.
                activePlayers.add(playerUuid);
                mounts.add(new MountData(playerUuid, playerPos.x(), playerPos.y(), playerPos.z(),
                    mountY, descending, jumping, onGround));
            }
        });

        // Remove blocks for players no longer on a tamed flying mount (dismounted/logged out)
        List<UUID> toRemove = new ArrayList<>();
        // Second pass: only states recorded for this world are considered, so a flyer active in
        // another world is not touched here.
        for (Map.Entry<UUID, FlyState> entry : flyingPlayers.entrySet()) {
            // Only clean states belonging to THIS world - other worlds clean themselves
            if (!worldName.equals(entry.getValue().worldName)) continue;
            if (!activePlayers.contains(entry.getKey())) toRemove.add(entry.getKey());
        }
        for (UUID uuid : toRemove) {
            FlyState st = flyingPlayers.get(uuid);
            if (st == null) continue;
            removeAllBlocks(world, st);
            // Removing the state only when every block came down means failed breaks are retried
            // by later ticks.
            if (st.placedBlocks.isEmpty()) {
                flyingPlayers.remove(uuid);
            }
            // non-empty = a removal failed, state retained so a later tick
            // can still remove those blocks
        }

        // Update platforms for active flyers
        for (MountData m : mounts) {
            // Third pass: the state looked up here is the one created or kept during collection.
            FlyState st = flyingPlayers.get(m.playerUuid);
            if (st == null) continue;
            // One bad mount must never abort the remaining mounts this tick.
            try {
                updatePlatform(world, m, st);
            } catch (Exception ignored) { /* best effort */ }
        }
    }

    /**
     * Cleanup for a flyer owned by another world: hop to the state's recorded
     * home world thread and remove its blocks there.
     */
    private void cleanupStateInHomeWorld(FlyState st) {
        // Callers have already replaced or removed the state in flyingPlayers, so no world's own
        // tick will see it again; this scheduled removal is the only cleanup those blocks get.
        if (st == null || st.worldName == null) return;
        try {
            World home = Universe.get().getWorlds().get(st.worldName);
            if (home == null) return;
            // Block removal must happen on the world that holds the blocks, so it is queued on
            // that world's thread.
            home.execute(() -> {
                try {
                    removeAllBlocks(home, st);
                } catch (Exception ignored) { /* best effort */ }
            });
        } catch (Exception ignored) { /* best effort */ }
    }

    // ==================== PLATFORM ====================

    private static class MountData {
        /**
         * Plain snapshot of one rider and mount, taken during the chunk scan so the platform work
         * happens after the scan.
         */
        final UUID playerUuid;
        // posX/posY/posZ: the rider's position; mountY: the mount's height
        final double posX, posY, posZ, mountY;
        final boolean isDescending;
        final boolean jumping;
        final boolean onGround;
        MountData(UUID playerUuid, double px, double playerY, double pz, double mountY,
                  boolean isDescending, boolean jumping, boolean onGround) {
            this.playerUuid = playerUuid;
            this.posX = px;
            this.posY = playerY;
            this.posZ = pz;
            this.mountY = mountY;
            this.isDescending = isDescending;
            this.jumping = jumping;
            this.onGround = onGround;
        }
    }

    /**
     * Keep a barrier platform one block below the mount. Descending removes it;
     * a fresh jump clears it and lets the mount climb, the platform then follows
     * the highest level reached.
     */
    private void updatePlatform(World world, MountData m, FlyState st) {
        // Descending cancels any climb and removes the whole platform, so the mount can drop
        // freely.
        if (m.isDescending) {
            st.climbing = false;
            if (!st.placedBlocks.isEmpty()) removeAllBlocks(world, st);
            return;
        }

        // One block below the mount; e.g. mountY 64.7 floors to 64, giving a platform at y 63.
        int targetY = (int) Math.floor(m.mountY) - 1;
        // Rising-edge detection: holding jump counts once, on the tick it goes from false to true.
        boolean jumpPressed = m.jumping && !st.prevJump;
        st.prevJump = m.jumping;
        long now = System.currentTimeMillis();

        // Fresh jump: start a climb and clear the platform so the mount can rise
        if (jumpPressed && !st.climbing) {
            st.climbing = true;
            st.climbStartY = targetY;
            st.ratchetY = targetY;
            st.climbSince = now;
            if (!st.placedBlocks.isEmpty()) removeAllBlocks(world, st);
            return;
        }

        // While climbing, the platform only appears once the mount has gone above the start level,
        // and it never moves down. Example: start 63, mount reaching 66 sets the target to 66, and
        // dipping to 65 keeps 66. The climb ends when the mount lands without jumping, drops below
        // the start, or 4000 ms pass.
        if (st.climbing) {
            boolean landed = m.onGround && !m.jumping;
            boolean belowStart = targetY < st.climbStartY;
            if (!landed && !belowStart && now - st.climbSince <= 4000L) {
                // Hold the highest level reached during the climb
                st.ratchetY = Math.max(targetY, st.ratchetY);
                // While no height has been gained, nothing is placed, so the mount is still free
                // to rise.
                if (st.ratchetY <= st.climbStartY) return;
                targetY = st.ratchetY;
            } else {
                st.climbing = false;
            }
        }

        // Keeps the platform between y 1 and 318.
        if (targetY < 1) targetY = 1;
        if (targetY > 318) targetY = 318;

        // Shift the platform ahead in the direction of travel
        double leadX = 0.0;
        double leadZ = 0.0;
        if (!Double.isNaN(st.lastX)) {
            // Lead is the per-tick movement times 4, clamped to ±2 blocks; e.g. moving 0.3 east
            // per tick gives 1.2, so a rider at x 10.5 centres the platform at floor(11.7) = 11.
            leadX = Math.max(-2.0, Math.min(2.0, (m.posX - st.lastX) * PLATFORM_LEAD_TICKS));
            leadZ = Math.max(-2.0, Math.min(2.0, (m.posZ - st.lastZ) * PLATFORM_LEAD_TICKS));
        }
        // Stored after use so the next tick measures this tick's movement.
        st.lastX = m.posX;
        st.lastZ = m.posZ;
        int centerX = (int) Math.floor(m.posX + leadX);
        int centerZ = (int) Math.floor(m.posZ + leadZ);

        // Radius 2 in both axes gives a 5×5 grid, 25 cells, all at targetY.
        Set<Long> desired = new HashSet<>();
        for (int dx = -PLATFORM_RADIUS; dx <= PLATFORM_RADIUS; dx++) {
            for (int dz = -PLATFORM_RADIUS; dz <= PLATFORM_RADIUS; dz++) {
                desired.add(packPos(centerX + dx, targetY, centerZ + dz));
            }
        }

        // Cells from earlier ticks outside the new grid are stale; e.g. moving one block east
        // leaves the west column of 5 stale and adds 5 on the east.
        Set<Long> stale = new HashSet<>();
        for (long p : st.placedBlocks) {
            if (!desired.contains(p)) stale.add(p);
        }
        for (long p : stale) {
            // Here the record is dropped whether or not the break succeeds, unlike
            // removeAllBlocks.
            try {
                BlockAccess.breakBlock(world, unpackX(p), unpackY(p), unpackZ(p), BLOCK_SETTINGS);
            } catch (Exception ignored) {}
            st.placedBlocks.remove(p);
        }

        // Only place into empty cells
        for (long p : desired) {
            // Cells already recorded are skipped, so blocks kept from the last tick are not set
            // again.
            if (st.placedBlocks.contains(p)) continue;
            int bx = unpackX(p), by = unpackY(p), bz = unpackZ(p);
            try {
                // A cell is filled only when getBlock returns 0, and only filled cells are
                // recorded, so later removal only targets blocks this code placed.
                if (BlockAccess.getBlock(world, bx, by, bz) == 0) {
                    BlockAccess.setBlock(world, bx, by, bz, "Barrier", BLOCK_SETTINGS);
                    st.placedBlocks.add(p);
                }
            } catch (Exception ignored) {}
        }
    }

// ==================== FLY COMMAND ====================

    public static class FlyCommand extends AbstractPlayerCommand {
        /**
         * Holds the plugin to reach its private flyer state and block removal.
         */
        private final FenmenexTameFly plugin;

        public FlyCommand(FenmenexTameFly plugin) {
            super("fly", "Toggle flight mode while mounted on a flying mount");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            UUID playerId = playerRef.getUuid();
            // Toggles on the presence of a state for the player.
            if (plugin.flyingPlayers.containsKey(playerId)) {
                FlyState st = plugin.flyingPlayers.remove(playerId);
                if (st != null) {
                    // Remove the blocks in the world we placed them - cross-world
                    // flyers get hopped to their home world thread.
                    if (st.worldName != null && !st.worldName.equals(world.getName())) {
                        plugin.cleanupStateInHomeWorld(st);
                    } else {
                        plugin.removeAllBlocks(world, st);
                    }
                }
                ctx.sendMessage(Message.raw("Flight OFF"));
            } else {
                // The new state is empty and tied to the current world; the flight tick takes over
                // from there.
                plugin.flyingPlayers.put(playerId, new FlyState(world.getName()));
                ctx.sendMessage(Message.raw("Flight ON! Space=up, Ctrl/Shift=down, /fly=off"));
            }
        }
    }

    /**
     * Breaks every recorded block of the state in the given world, which must be the world the
     * blocks were placed in.
     */
    private void removeAllBlocks(World world, FlyState st) {
        // An explicit iterator allows removing entries from the set while walking it.
        Iterator<Long> it = st.placedBlocks.iterator();
        while (it.hasNext()) {
            long p = it.next();
            int bx = unpackX(p), by = unpackY(p), bz = unpackZ(p);
            try {
                BlockAccess.breakBlock(world, bx, by, bz, BLOCK_SETTINGS);
                // Only forget the block once the break actually landed, so a failed
                // break stays recorded for a later retry.
                if (BlockAccess.getBlock(world, bx, by, bz) == 0) it.remove();
            } catch (Exception ignored) {}
        }
    }

    // ==================== EFFECTS ====================

    private void spawnHeartsAtPosition(double x, double y, double z, Store<EntityStore> store) {
        // Sends a "Hearts" particle effect to every nearby player.
        try {
            SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                store.getResource(EntityModule.get().getPlayerSpatialResourceType());
            // Uses the thread-local reference list the spatial resource provides rather than
            // allocating a new one.
            List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
            Vector3d point = new Vector3d(x, y, z);
            // Gathers player references within 75 units of the point into that list.
            spatial.getSpatialStructure().collect(point, 75.0, nearby);

            // One packet instance is built and written to every nearby player.
            SpawnParticleSystem particlePacket = new SpawnParticleSystem(
                "Hearts", new Position(x, y, z), (Direction) null, 1.0f, null, 0.0f);

            ComponentType<EntityStore, PlayerRef> playerRefType = PlayerRef.getComponentType();
            for (Ref<EntityStore> ref : nearby) {
                // References collected by the spatial query may no longer be valid by now, so each
                // is checked.
                if (!ref.isValid()) continue;
                PlayerRef playerRef = store.getComponent(ref, playerRefType);
                if (playerRef != null) playerRef.getPacketHandler().writeNoCache(particlePacket);
            }
        } catch (Exception ignored) {}
    }
}
