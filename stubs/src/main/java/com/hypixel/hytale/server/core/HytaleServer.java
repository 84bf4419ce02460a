// Stand-in for the game server: its scheduler, and a console host with one world and one player that loads the
// plug-in from its manifest and lets a player's commands, hits and rides reach it. Not the real server.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final Path modsDirectory;
    private final World world = new World("default");
    private final Store<EntityStore> store = world.getEntityStore().getStore();
    private final PlayerRef player;
    private JavaPlugin plugin;
    private Ref<EntityStore> mount;

    /** Reads the roles from stubs/roles.txt, makes the world with one player at 0 65 0, and loads the plug-in. */
    public HytaleServer(Path workDirectory) throws Exception {
        modsDirectory = workDirectory.resolve("mods");
        NPCPlugin.get().setRoles(Files.readAllLines(Path.of("stubs", "roles.txt")).stream().filter(s -> !s.isBlank()).toList());
        Universe.get().getWorlds().clear();
        Universe.get().getWorlds().put(world.getName(), world);
        Ref<EntityStore> ref = store.addEntity();
        player = new PlayerRef(UUID.nameUUIDFromBytes("Player".getBytes()), "Player", ref);
        store.putComponent(ref, PlayerRef.getComponentType(), player);
        store.putComponent(ref, Player.getComponentType(), new Player());
        store.putComponent(ref, TransformComponent.getComponentType(),
            new TransformComponent(new Vector3d(0, 65, 0), new Rotation3f(0, 0, 0)));
        load();
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(Path.of(""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do line = in.readLine(); while (server.console(line == null ? "stop" : line));
    }

    private void load() throws Exception {
        plugin = PluginManager.load(modsDirectory);
        System.out.println("Plug-in loaded, data folder: " + plugin.getDataDirectory().toAbsolutePath());
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("stop")) {
                if (plugin != null) PluginManager.unload(plugin);
                return false;
            } else if (words[0].equals("wait")) {
                Thread.sleep(Long.parseLong(words[1]));
            } else if (words[0].equals("unload")) {
                if (plugin != null) PluginManager.unload(plugin);
                plugin = null;
            } else if (words[0].equals("load")) {
                if (plugin == null) load();
            } else if (words[0].startsWith("/")) {
                AbstractPlayerCommand command = plugin == null ? null : plugin.getCommandRegistry().getCommand(words[0].substring(1));
                if (command == null) System.out.println("Unknown command: " + words[0]);
                else command.run(player).join();
            } else if (!words[0].isEmpty()) {
                CompletableFuture.runAsync(() -> onWorldThread(words), world::execute).join();
            }
            // Lets the world run what the line handed on to it before the next line.
            CompletableFuture.runAsync(() -> {}, world::execute).join();
        } catch (Exception e) {
            System.out.println("Error: " + (e.getCause() != null ? e.getCause() : e));
        }
        return true;
    }

    private void onWorldThread(String[] words) {
        switch (words[0]) {
            case "spawn" -> {
                Ref<EntityStore> ref = NPCPlugin.get().spawnEntity(store, NPCPlugin.get().getIndex(words[1]),
                    new Vector3d(number(words[2]), number(words[3]), number(words[4])), new Rotation3f(0, 0, 0), null, null);
                System.out.println(ref == null ? "Unknown role: " + words[1] : "Spawned " + words[1] + " as entity " + ref.getIndex());
            }
            case "list" -> store.forEachChunk(Archetype.empty(), (chunk, buffer) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                    Vector3d p = chunk.getComponent(i, TransformComponent.getComponentType()).getPosition();
                    System.out.println(chunk.getReferenceTo(i).getIndex() + " "
                        + (npc != null ? npc.getRoleName() : chunk.getComponent(i, PlayerRef.getComponentType()).getUsername())
                        + String.format(Locale.ROOT, " at %.2f %.2f %.2f", p.x, p.y, p.z));
                }
            });
            case "give" -> {
                Inventory inventory = store.getComponent(player.getReference(), Player.getComponentType()).getInventory();
                if (words.length > 2) {
                    inventory.getHotbar().setItemStackForSlot(inventory.getActiveHotbarSlot(),
                        new ItemStack(words[1], Integer.parseInt(words[2])));
                }
                ItemStack held = inventory.getActiveHotbarItem();
                System.out.println("Held: " + (held == null ? "nothing" : held));
            }
            case "hit" -> {
                // Several numbers are hits dealt in the same tick, before the world runs what they hand on.
                for (int i = 1; i < words.length; i++) {
                    Damage damage = new Damage(new Damage.EntitySource(player.getReference()), 5);
                    if (plugin != null) plugin.getEntityStoreRegistry().invoke(entity(words[i]), damage);
                    System.out.println(damage.isCancelled() ? "Damage cancelled" : "Damage dealt: " + damage.getAmount());
                }
            }
            case "mount" -> {
                mount = entity(words[1]);
                String role = store.getComponent(mount, NPCEntity.getComponentType()).getRoleName();
                store.putComponent(mount, NPCMountComponent.getComponentType(), new NPCMountComponent(player, NPCPlugin.get().getIndex(role)));
                position(player.getReference()).set(position(mount));
                System.out.println("Riding " + role);
            }
            case "dismount" -> {
                if (mount != null) store.removeComponent(mount, NPCMountComponent.getComponentType());
                mount = null;
            }
            case "move" -> {
                Vector3d to = new Vector3d(number(words[1]), number(words[2]), number(words[3]));
                position(player.getReference()).set(to);
                if (mount != null) position(mount).set(to);
            }
            case "keys" -> {
                MovementStates states = store.getComponent(mount, MovementStatesComponent.getComponentType()).getMovementStates();
                List<String> keys = Arrays.asList(words);
                states.jumping = keys.contains("jump");
                states.crouching = keys.contains("crouch");
                states.sprinting = keys.contains("sprint");
                states.onGround = keys.contains("ground");
            }
            case "setblock" -> world.setBlock((int) number(words[1]), (int) number(words[2]), (int) number(words[3]), words[4], 0);
            case "blocks" -> world.getBlocks().forEach((p, key) -> System.out.println(p.get(0) + " " + p.get(1) + " " + p.get(2) + " " + key));
            default -> System.out.println("Unknown command: " + words[0]);
        }
    }

    private static double number(String word) { return Double.parseDouble(word); }

    private Vector3d position(Ref<EntityStore> ref) {
        return store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
    }

    private Ref<EntityStore> entity(String number) {
        Ref<EntityStore>[] found = new Ref[1];
        store.forEachChunk(Archetype.empty(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                if (String.valueOf(chunk.getReferenceTo(i).getIndex()).equals(number)) found[0] = chunk.getReferenceTo(i);
            }
        });
        if (found[0] == null) throw new IllegalArgumentException("no entity " + number);
        return found[0];
    }
}
