/*
 * Checks the barrier platform that the plug-in keeps under a player riding a flying wolf, the /fly
 * toggle, and the removal of leftover barriers after the plug-in restarts, all driven by console
 * lines on a TestServer. Each check compares the set of Barrier cells in the default world with a
 * 5×5 square from platform. Flight passes change blocks on their own schedule after a console line
 * returns, so most checks poll with await instead of asserting at once. riding is the shared
 * start: a rider on a freshly spawned flying wolf at 0 65 0, with the platform at height 64.
 */
package de.fenmenex.tamefly;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static de.fenmenex.tamefly.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 4 to 6: the barrier platform under a rider, /fly, and the cleanup after a restart. */
class FlightTest {

    /** The 5×5 platform around x, z at height y, without the cells in skipped. */
    private static Set<List<Integer>> platform(int x, int y, int z, List<?>... skipped) {
        // Cells are [x, y, z] lists so that they compare equal to the keys that
        // TestServer.barriers collects from the world's blocks.
        Set<List<Integer>> cells = new HashSet<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) cells.add(List.of(x + dx, y, z + dz));
        }
        // Each skipped cell is dropped by equality; for example, skipping List.of(1, 64, 1) leaves
        // 24 of the 25 cells.
        cells.removeAll(List.of(skipped));
        return cells;
    }

    private static TestServer riding(Path dir) throws Exception {
        TestServer server = new TestServer(dir, null);
        // mount gives the spawned wolf the mount component with the player as owner and moves the
        // player to the wolf's position.
        server.run("spawn Tamed_Flying_Wolf_Black 0 65 0", "mount 1");
        // The platform is one block below the rider's y of 65.
        await("the platform", () -> server.barriers().equals(platform(0, 64, 0)));
        return server;
    }

    @Test
    void platformFollowsTheRiderAndUsesOnlyEmptyCells(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // The stone fills one cell of the square, so the plug-in must leave it and place only
            // the other 24 barriers.
            server.run("setblock 1 64 1 Stone", "spawn Tamed_Flying_Wolf_Black 0 65 0", "mount 1");
            await("the platform beside the stone", () -> server.barriers().equals(platform(0, 64, 0, List.of(1, 64, 1))));
            // Moved far in one pass: the next pass pushes the platform 2 blocks ahead in x and z, the one after
            // puts it under the rider, floored also at negative z.
            server.run("move 10 65 -7.5");
            // Worked numbers: z -7.5 floors to -8, not -7, and x 10 floors to 10; two blocks ahead
            // gives 12 and -10 as the square's centre.
            await("the platform ahead", () -> server.barriers().equals(platform(12, 64, -10)));
            await("the platform under the rider", () -> server.barriers().equals(platform(10, 64, -8)));
            server.run("dismount");
            await("no platform", () -> server.barriers().isEmpty());
            // Only the stone is left in the world, so every barrier placed was broken again and
            // the stone cell was never replaced.
            assertTrue(server.run("blocks").equals("1 64 1 Stone\n"));
        }
    }

    @Test
    void descendingAndJumpClimb(@TempDir Path dir) throws Exception {
        try (TestServer server = riding(dir)) {
            // keys sets the mount's movement states to exactly the words given; the platform must
            // vanish while crouching so the mount can sink.
            server.run("keys crouch");
            await("no platform while crouching", () -> server.barriers().isEmpty());
            // keys with no word clears all four states.
            server.run("keys");
            await("the platform back", () -> server.barriers().equals(platform(0, 64, 0)));
            server.run("keys jump");
            await("no platform after a fresh jump", () -> server.barriers().isEmpty());
            // 200 ms spans several 50 ms passes, so the platform staying away is not just a pass
            // that has not run yet.
            server.run("wait 200");
            assertTrue(server.barriers().isEmpty(), "no platform at the take-off level");
            server.run("move 0 67 0");
            // Climbing to 67 puts the platform at 66, one below the new highest level.
            await("the platform at the highest level", () -> server.barriers().equals(platform(0, 66, 0)));
            server.run("move 0 66.5 0", "wait 200");
            // After sinking to 66.5, floor minus one would be 65, but the platform stays at the
            // highest level reached, 66.
            assertEquals(platform(0, 66, 0), server.barriers());
            server.run("keys ground");
            // On the ground the highest level no longer holds: floor(66.5) - 1 gives 65, directly
            // under the mount.
            await("the platform under the mount after landing", () -> server.barriers().equals(platform(0, 65, 0)));
        }
    }

    @Test
    void flyCommandTogglesAndRemovesThePlatformAtOnce(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // A state from /fly is dropped by the next flight pass when the player rides nothing.
            assertTrue(server.run("/fly", "wait 200", "/fly").endsWith("Flight ON! Space=up, Ctrl/Shift=down, /fly=off\n"));
        }
        // The same folder is reused, so the plug-in sees the data directory that the first server
        // wrote to.
        try (TestServer server = riding(dir)) {
            AtomicInteger barriersAtOff = new AtomicInteger(-1);
            PrintStream out = System.out;
            // The wrapper writes through to the TestServer stream, so run still captures the text,
            // and it reads the barrier count at the very moment Flight OFF is printed.
            System.setOut(new PrintStream(out, true) {
                @Override
                public void println(String line) {
                    if (line.endsWith("Flight OFF")) barriersAtOff.set(server.barriers().size());
                    super.println(line);
                }
            });
            try {
                assertTrue(server.run("/fly").endsWith("[Player] Flight OFF\n"));
            } finally {
                // Restoring the stream before close lets TestServer.close put back the real
                // standard output.
                System.setOut(out);
            }
            // 0 proves that the barriers were removed before the message was printed, not by a
            // later pass.
            assertEquals(0, barriersAtOff.get());
            // The player still rides, so a later pass builds the platform again.
            await("the platform again while riding", () -> server.barriers().equals(platform(0, 64, 0)));
        }
    }

    @Test
    void restartRemovesThePlatformLeftBehind(@TempDir Path dir) throws Exception {
        try (TestServer server = riding(dir)) {
            Path flystate = server.dataDirectory.resolve("flystate.json");
            // unload runs before dismount, so the plug-in saves its state while the platform
            // stands, and the dismount happens with no plug-in to clear the barriers.
            server.run("unload", "dismount");
            JsonObject saved = JsonParser.parseString(Files.readString(flystate)).getAsJsonObject();
            // The saved file holds one entry whose placedBlocks lists all 25 cells.
            assertEquals(25, saved.entrySet().iterator().next().getValue().getAsJsonObject()
                .getAsJsonArray("placedBlocks").size());
            assertEquals(25, server.barriers().size());
            server.run("load");
            // After load, the plug-in breaks the saved barriers and deletes the file, even though
            // nobody rides any more.
            await("no platform after the restart", () -> server.barriers().isEmpty());
            assertFalse(Files.exists(flystate));
            server.run("unload");
            // With nothing placed, unloading again writes no file.
            assertFalse(Files.exists(flystate), "no file when no blocks are placed");
        }
    }
}
