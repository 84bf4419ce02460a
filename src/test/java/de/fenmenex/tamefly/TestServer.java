package de.fenmenex.tamefly;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in server with the plug-in loaded from its manifest, in a folder of its own; collects what it prints. */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream systemOut = System.out;
    private final HytaleServer server;
    final Path dataDirectory;

    /** config: the text of config.json written before the start, or null for none. */
    TestServer(Path directory, String config) throws Exception {
        // config.json must be in place before the server is made, because the plug-in is loaded
        // during construction.
        dataDirectory = directory.resolve("mods/Fenmenex_TameFly");
        if (config != null) {
            Files.createDirectories(dataDirectory);
            Files.writeString(dataDirectory.resolve("config.json"), config);
        }
        // Swapped before the server starts, so output printed while loading is captured too.
        System.setOut(new PrintStream(printed, true));
        server = new HytaleServer(directory);
    }

    /** Runs console lines and returns what was printed meanwhile. */
    String run(String... lines) {
        // Only output printed during this call is returned.
        int from = printed.size();
        for (String line : lines) server.console(line);
        return printed.toString().substring(from);
    }

    Set<List<Integer>> barriers() {
        // Cells of the world named default holding a Barrier, each as [x, y, z].
        return Universe.get().getWorlds().get("default").getBlocks().entrySet().stream()
            .filter(e -> e.getValue().equals("Barrier")).map(e -> e.getKey()).collect(Collectors.toSet());
    }

    /** Polls often, so that a state that lasts one flight pass (50 ms) is seen. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 5 s, checking about every millisecond.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(1)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    @Override
    public void close() {
        // Stop unloads the plug-in, so its output on shutdown is still captured.
        server.console("stop");
        System.setOut(systemOut);
        // Echoes everything captured, so the test log shows the whole run.
        System.out.print(printed);
    }
}
