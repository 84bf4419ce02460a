// Stand-in for the game server: a command that a player types, run on the player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractPlayerCommand {
    private final String name;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    public String getName() { return name; }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** Runs the command for the player who typed it; completes once it has run on the world thread. */
    public CompletableFuture<Void> run(PlayerRef sender) {
        Ref<EntityStore> ref = sender.getReference();
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> execute(new CommandContext(sender), store, ref, sender, world), world::execute);
    }
}
