// Stand-in for the game server: loads a plug-in the way the server does, from the manifest.json on its class path.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

public final class PluginManager {
    private PluginManager() {}

    /** Creates the manifest's Main class with its data folder mods/<Group>_<Name>, then calls setup() and start(). */
    public static JavaPlugin load(Path modsDirectory) throws Exception {
        Map<?, ?> manifest;
        try (Reader reader = new InputStreamReader(
                JavaPlugin.class.getClassLoader().getResourceAsStream("manifest.json"), StandardCharsets.UTF_8)) {
            manifest = new Gson().fromJson(reader, Map.class);
        }
        Path dataDirectory = modsDirectory.resolve(manifest.get("Group") + "_" + manifest.get("Name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) manifest.get("Main"), true, JavaPlugin.class.getClassLoader())
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public static void unload(JavaPlugin plugin) { plugin.shutdown(); }
}
