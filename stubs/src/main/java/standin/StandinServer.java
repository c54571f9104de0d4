// Stand-in server part: the server started in-process, for tests. The plug-in comes from the class
// path (its plugin.yml and main class); the calling thread is the main thread; console lines run
// through the same parser as the console server's, and `wait N` runs N ticks at once.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

import standin.hooks.OptionalPlugins;

public final class StandinServer {
    static final String DEFAULT_VERSION = "1.21.4";

    private final Server server;
    private final Console console;
    private final List<String> output;
    private boolean stopped;

    private StandinServer(Server server, List<String> output) {
        this.server = server;
        this.output = output;
        this.console = new Console(server, this::tick, this::stop);
    }

    /**
     * Starts a server in workDir with the plug-in of the class path loaded and enabled. Options as
     * the console server's: `--with LuckPerms,BentoBox,...`, `--version 1.13.2`.
     */
    public static StandinServer start(File workDir, String... options) {
        Options opts = Options.parse(options);
        if (!opts.positional.isEmpty()) {
            throw new IllegalArgumentException("unexpected " + opts.positional + "; in-process the plug-in comes from the class path");
        }
        List<String> output = Collections.synchronizedList(new ArrayList<>());
        Server server = boot(workDir, opts, null, output::add);
        return new StandinServer(server, output);
    }

    /**
     * Creates the server (Bukkit's from then on), writes plugins/bStats/config.yml with
     * `enabled: false` when it is absent, presents the optional plug-ins, then loads and enables
     * the plug-in (from the jar, or with null from the class path).
     */
    static Server boot(File workDir, Options opts, File jar, Consumer<String> out) {
        // This machine has no network: HTTPS (the plug-in's update check) goes to a closed port on
        // this machine instead of a host outside, so the check fails at once without traffic.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        Server server = new Server(workDir, opts.version, out);
        Bukkit.setServer(server);
        try {
            writeBStatsConfig(server.getWorkDir());
            OptionalPlugins.install(opts.with);
            Plugin plugin;
            try {
                plugin = server.getPluginManager().loadPlugin(jar);
            } catch (Exception e) {
                throw new IllegalStateException("Could not load " + (jar == null ? "the plug-in of the class path" : jar)
                        + ": " + e.getMessage(), e);
            }
            server.getPluginManager().enablePlugin(plugin);
            server.print("[server] Done: StandinServer " + server.getBukkitVersion() + " with "
                    + plugin.getDescription().getFullName());
            return server;
        } catch (RuntimeException e) {
            shutdown(server);
            throw e;
        }
    }

    /** The plug-ins are disabled, the optional ones forgotten, and Bukkit has no server any more. */
    static void shutdown(Server server) {
        server.getPluginManager().disablePlugins();
        OptionalPlugins.reset();
        server.shutdown();
        server.print("[server] Stopped");
        Bukkit.setServer(null);
    }

    private static void writeBStatsConfig(File workDir) {
        File config = new File(new File(new File(workDir, "plugins"), "bStats"), "config.yml");
        if (config.exists()) {
            return;
        }
        try {
            Files.createDirectories(config.getParentFile().toPath());
            // No data leaves the machine: bStats reads this before it would start sending.
            Files.write(config.toPath(), "enabled: false\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + config + ": " + e.getMessage(), e);
        }
    }

    /** Runs one console line on this thread; returns the lines printed meanwhile (by any thread). */
    public List<String> run(String consoleLine) {
        checkRunning();
        server.setPrimaryThread(Thread.currentThread());
        int from = output.size();
        console.execute(consoleLine);
        synchronized (output) {
            return new ArrayList<>(output.subList(Math.min(from, output.size()), output.size()));
        }
    }

    /** n ticks on this thread. */
    public void tick(int n) {
        checkRunning();
        server.setPrimaryThread(Thread.currentThread());
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    /** Every line printed since the start. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public Server server() {
        return server;
    }

    /** onDisable, the optional plug-ins reset, and Bukkit cleared so that a new server can start. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        server.setPrimaryThread(Thread.currentThread());
        shutdown(server);
    }

    private void checkRunning() {
        if (stopped) {
            throw new IllegalStateException("the server has stopped");
        }
    }

    /** The start options: `--with A,B`, `--version X`, and the rest in order. */
    static final class Options {
        final Set<String> with = new LinkedHashSet<>();
        String version = DEFAULT_VERSION;
        final List<String> positional = new ArrayList<>();

        static Options parse(String... args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                if (a.equals("--with") || a.equals("--version")) {
                    if (i + 1 >= args.length) {
                        throw new IllegalArgumentException(a + " needs a value");
                    }
                    String value = args[++i];
                    if (a.equals("--with")) {
                        for (String name : value.split(",")) {
                            if (!name.trim().isEmpty()) {
                                o.with.add(name.trim());
                            }
                        }
                    } else {
                        if (!value.matches("1\\.\\d+(\\.\\d+)?")) {
                            throw new IllegalArgumentException("--version takes a Minecraft version such as 1.13.2, not " + value);
                        }
                        o.version = value;
                    }
                } else if (a.startsWith("--")) {
                    throw new IllegalArgumentException("unknown option " + a + " (options: --with " + String.join(",",
                            OptionalPlugins.NAMES) + ", --version <1.x.y>)");
                } else {
                    o.positional.add(a);
                }
            }
            return o;
        }
    }
}
