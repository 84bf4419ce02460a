// Stand-in for the game server: the base of a plug-in, with its data folder and the registries for its systems and commands.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public static class EntityStoreRegistry {
        private final List<EntityEventSystem<EntityStore, ?>> systems = new ArrayList<>();

        public void registerSystem(EntityEventSystem<EntityStore, ?> system) { systems.add(system); }

        /** Passes an event on an entity to each registered system of its type whose query takes the entity. */
        public void invoke(Ref<EntityStore> target, Object event) {
            for (EntityEventSystem<EntityStore, ?> system : systems) handle(system, target, event);
        }

        private static <E> void handle(EntityEventSystem<EntityStore, E> system, Ref<EntityStore> target, Object event) {
            Store<EntityStore> store = target.getStore();
            Query<EntityStore> query = system.getQuery();
            if (!system.getEventType().isInstance(event) || !target.isValid()
                || query != null && !query.test(store, target)) return;
            system.handle(0, new ArchetypeChunk<>(store, List.of(target)), store, new CommandBuffer<>(),
                system.getEventType().cast(event));
        }
    }

    public static class CommandRegistry {
        private final Map<String, AbstractPlayerCommand> commands = new HashMap<>();

        public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }

        public AbstractPlayerCommand getCommand(String name) { return commands.get(name); }
    }
}
