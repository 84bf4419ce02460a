/*
 * Drives taming and upgrading through console hits by the player on spawned animals, and reads the
 * results from the printed messages, the entity list and the held item stack. It covers a full
 * tame, the series and cooldown rules, roles without a mapping, config overrides, and a feather
 * upgrade from a tamed wolf to a flying mount. Every hit is a 5-point damage event passed to the
 * plug-in, which either cancels it as a taming or upgrade step or leaves it as a normal hit.
 */
package de.fenmenex.tamefly;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 2 and 3: taming with the taming item and upgrading with the upgrade item, by hits from the console. */
class TamingTest {

    @Test
    void threeHitsTameTheWolf(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // give with a count puts a stack in the active hotbar slot, while give alone only
            // prints what is held.
            String out = server.run("give Tool_Feedbag 5", "spawn Wolf_Black 3 65 0", "hit 1", "hit 1", "hit 1", "list", "give");
            // The hits before the last only advance the counter and have their damage cancelled,
            // so the wolf takes no harm.
            assertTrue(out.contains("[Player] Taming Wolf_Black: 1/3\nDamage cancelled\n[Player] Taming Wolf_Black: 2/3\n"), out);
            assertTrue(out.contains("[Player] You tamed a Wolf Black!\n[Player] packet SpawnParticleSystem Hearts at 3.0 66.5 0.0"), out);
            // The tamed wolf appears at the wild one's position.
            assertTrue(out.contains("Tamed_Wolf_Black at 3.00 65.00 0.00"), out);
            assertFalse(out.contains(" Wolf_Black at"), out);
            // 5 - 3 = 2: each of the three hits used one feedbag.
            assertTrue(out.contains("Held: Tool_Feedbag x2"), out);
        }
    }

    @Test
    void tamingRules(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // The cow is never tamed in these checks; it stands for a role with no tamed mapping.
            server.run("give Tool_Feedbag 9", "spawn Wolf_Black 3 65 0", "spawn Fox 4 65 0", "spawn Cow 5 65 0");
            // Another role starts again at 1.
            assertTrue(server.run("hit 1", "hit 2").endsWith("[Player] Taming Fox: 1/3\nDamage cancelled\n"));
            // An unmapped role is a normal hit that uses no item.
            assertTrue(server.run("hit 3", "give").endsWith("Damage dealt: 5.0\nHeld: Tool_Feedbag x7\n"));
            // The fox was at 1/3, so these two hits reach 3 and tame it.
            assertTrue(server.run("hit 2", "hit 2").contains("You tamed a Fox!"));
            // Within the cooldown a hit says how long to wait, and still uses an item.
            String out = server.run("hit 1", "give");
            // Item count: 9 - 1 (wolf) - 1 (fox) = 7, then 2 more fox hits give 5, and this
            // cooldown hit gives 4.
            assertTrue(out.matches("(?s)\\[Player] You just tamed an animal! Wait \\d+s before taming another\\.\n"
                + "Damage cancelled\nHeld: Tool_Feedbag x4\n"), out);
            // Another item is a normal hit.
            assertTrue(server.run("give Ingredient_Feathers_Light 1", "hit 1").endsWith("Damage dealt: 5.0\n"));
        }
    }

    @Test
    void feathersUpgradeATamedWolfToAFlyingMount(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // Hitting an already tamed wolf while holding feathers triggers the upgrade.
            String out = server.run("give Ingredient_Feathers_Light 2", "spawn Tamed_Wolf_Black 3 65 0", "hit 1", "list", "give");
            assertTrue(out.contains("[Player] Upgraded Wolf Black to Flying Mount! Ride it and press Space to fly!\n"
                + "[Player] packet SpawnParticleSystem Hearts at 3.0 66.5 0.0"), out);
            assertTrue(out.contains("Tamed_Flying_Wolf_Black at 3.00 65.00 0.00"), out);
            assertFalse(out.contains(" Tamed_Wolf_Black at"), out);
            // 2 - 1 = 1: an upgrade uses one feather.
            assertTrue(out.contains("Held: Ingredient_Feathers_Light x1"), out);
            // Two hits in one tick upgrade the animal once.
            out = server.run("give Ingredient_Feathers_Light 2", "spawn Tamed_Wolf_Black 5 65 0", "hit 3 3", "list");
            // Two matches: the wolf upgraded earlier and the new one. The second hit in the same
            // line must not upgrade it twice or cost more than one feather.
            assertEquals(2, out.split("Tamed_Flying_Wolf_Black at", -1).length - 1, out);
        }
    }

    @Test
    void upgradeLeavesWildFlyingAndUnregisteredRolesAlone(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            String out = server.run("give Ingredient_Feathers_Light 2", "spawn Wolf_Black 3 65 0",
                "spawn Tamed_Flying_Wolf_Black 4 65 0", "spawn Tamed_Fox 5 65 0", "hit 1", "hit 2", "hit 3", "give");
            // None of the three roles can be upgraded (wild, already flying, or no flying
            // variant), so all hits deal damage and both feathers stay.
            assertTrue(out.endsWith("Damage dealt: 5.0\nDamage dealt: 5.0\nDamage dealt: 5.0\nHeld: Ingredient_Feathers_Light x2\n"), out);
        }
    }

    @Test
    void configOverridesAndUnregisteredTamedRole(@TempDir Path dir) throws Exception {
        // One hit tames, and no cooldown separates tames, so each animal can be tested in turn.
        try (TestServer server = new TestServer(dir, "{\"hitsRequired\": 1, \"cooldownAfterTameSeconds\": 0,"
                + " \"tameableOverrides\": {\"Wolf_Black\": false}, \"flyableOverrides\": {\"Tamed_Cow\": false}}")) {
            server.run("give Tool_Feedbag 5", "spawn Wolf_Black 3 65 0", "spawn Bear_Grizzly 4 65 0", "spawn Tamed_Cow 5 65 0");
            // The override turns off taming for Wolf_Black, so the hit is a normal hit.
            assertTrue(server.run("hit 1").endsWith("Damage dealt: 5.0\n"));
            String out = server.run("hit 2", "list");
            // The bear is tameable, but its tamed role is missing from the role list, so the
            // plug-in reports the failure instead of spawning it.
            assertTrue(out.contains("[Player] Taming failed - tamed variant not registered: Tamed_Bear_Grizzly"), out);
            // The list shows no Bear_Grizzly after the failed tame.
            assertFalse(out.contains("Bear_Grizzly at"), out);
            out = server.run("give Ingredient_Feathers_Light 2", "hit 3", "give");
            // The flyable override blocks Tamed_Cow, so the hit is cancelled and no feather is
            // used.
            assertTrue(out.endsWith("[Player] This animal cannot be upgraded to a flying mount.\nDamage cancelled\n"
                + "Held: Ingredient_Feathers_Light x2\n"), out);
        }
    }
}
