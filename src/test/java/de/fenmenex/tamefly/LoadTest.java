/*
 * Checks that the plug-in loads from its manifest, writes a default config.json on first start,
 * reads an edited one with its values clamped, and keeps the defaults when the file is empty or
 * malformed. Each server gets its own folder so that one config cannot leak into the next test.
 */
package de.fenmenex.tamefly;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: loading through the manifest, the config file and its clamps. */
class LoadTest {

    @Test
    void firstStartWritesDefaultConfigAndFlyReachesTheCommand(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // With null config, TestServer writes nothing, so every value here comes from the file
            // the plug-in wrote on its own.
            JsonObject config = JsonParser.parseString(
                Files.readString(server.dataDirectory.resolve("config.json"))).getAsJsonObject();
            assertEquals("Tool_Feedbag", config.get("tamingItem").getAsString());
            assertEquals("Ingredient_Feathers_Light", config.get("upgradeItem").getAsString());
            assertEquals(3, config.get("hitsRequired").getAsInt());
            assertEquals(30, config.get("hitTimeoutSeconds").getAsInt());
            assertEquals(60, config.get("cooldownAfterTameSeconds").getAsInt());
            // /fly is resolved through the plug-in's command registry, so this output shows that
            // the command was registered.
            assertTrue(server.run("/fly").contains("[Player] Flight ON! Space=up, Ctrl/Shift=down, /fly=off"));
        }
    }

    @Test
    void editedConfigIsReadAndClamped(@TempDir Path dir) throws Exception {
        // No override maps: they count as empty. hitsRequired 0 counts as 1, a negative cooldown as 0.
        try (TestServer server = new TestServer(dir.resolve("a"),
                "{\"hitsRequired\": 0, \"cooldownAfterTameSeconds\": -3, \"tamingItem\": \"Feedbag\"}")) {
            // Each fox is tamed by a single hit because hitsRequired 0 acts as 1, and the second
            // tame is not blocked because the cooldown of -3 acts as 0; the held Tool_Feedbag
            // still tames with tamingItem set to Feedbag.
            String out = server.run("give Tool_Feedbag 5", "spawn Fox 3 65 0", "spawn Fox 4 65 0", "hit 1", "hit 2", "list");
            // Splitting with limit -1 keeps trailing empty parts, so n matches give n + 1 parts; 2
            // means both foxes were tamed.
            assertEquals(2, out.split("You tamed a Fox!", -1).length - 1, out);
            assertFalse(out.contains("You just tamed"), out);
            // No wild Fox remains in the list, so both were replaced.
            assertFalse(out.contains(" Fox at"), out);
        }
        // hitTimeoutSeconds 1 counts as 5, so a hit 1.5 s later still continues the series.
        try (TestServer server = new TestServer(dir.resolve("b"), "{\"hitsRequired\": 2, \"hitTimeoutSeconds\": 1}")) {
            // The gap of 1.5 s exceeds the configured 1 s but not the clamped 5 s, so the second
            // hit completes the series of 2.
            String out = server.run("give Tool_Feedbag 5", "spawn Wolf_Black 3 65 0", "hit 1", "wait 1500", "hit 1");
            assertTrue(out.contains("Taming Wolf_Black: 1/2"), out);
            assertTrue(out.contains("You tamed a Wolf Black!"), out);
        }
    }

    @Test
    void emptyOrMalformedConfigKeepsTheDefaults(@TempDir Path dir) throws Exception {
        for (String config : new String[] {"", "{\"hitsRequired\": 2,"}) {
            // The folder name is the length of the text, 0 for the empty one, so each case starts
            // from its own folder.
            try (TestServer server = new TestServer(dir.resolve(String.valueOf(config.length())), config)) {
                String out = server.run("give Tool_Feedbag 5", "spawn Wolf_Black 3 65 0", "hit 1");
                // The count of 3 is the default hitsRequired, which shows that the broken file was
                // not applied.
                assertTrue(out.contains("[Player] Taming Wolf_Black: 1/3"), out);
            }
        }
    }
}
