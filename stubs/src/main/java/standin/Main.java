// Stand-in server part: the console server. `java -jar standin-server.jar [--with ...]
// [--version X] <plugin jar>` in the working folder; reads one command a line from standard
// input and prints everything to standard output. The main thread ticks 20 times a second and
// runs one console line between two ticks; `wait N` holds the next line for N ticks.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

public final class Main {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** Put in the line queue when standard input ends. */
    private static final String END_OF_INPUT = new String("end of input");

    private static volatile boolean running = true;
    private static int waitingTicks;

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandinServer.Options options;
        try {
            options = StandinServer.Options.parse(args);
            if (options.positional.size() != 1) {
                throw new IllegalArgumentException("give exactly one plug-in jar");
            }
        } catch (IllegalArgumentException e) {
            out.println("[usage] " + e.getMessage());
            out.println("[usage] java -jar standin-server.jar [--with LuckPerms,BentoBox,SuperiorSkyblock2,DecentHolograms]"
                    + " [--version 1.21.4] <plugin jar>");
            System.exit(2);
            return;
        }
        File jar = new File(options.positional.get(0)).getAbsoluteFile();
        File workDir = new File("").getAbsoluteFile();
        Server server;
        try {
            server = StandinServer.boot(workDir, options, jar, out::println);
        } catch (RuntimeException e) {
            out.println("[server] " + e.getMessage());
            System.exit(1);
            return;
        }

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                out.println("[server] console input failed: " + e.getMessage());
            }
            lines.add(END_OF_INPUT);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server, ticks -> waitingTicks += ticks, () -> running = false);
        long next = System.nanoTime();
        while (running) {
            if (waitingTicks == 0) {
                String line = lines.poll();
                if (line == END_OF_INPUT) {
                    server.print("[server] end of console input: stopping");
                    break;
                }
                if (line != null) {
                    if (!line.isBlank()) {
                        server.print("> " + line.trim());
                    }
                    console.execute(line);
                    if (!running) {
                        break;
                    }
                }
            }
            server.tick();
            if (waitingTicks > 0) {
                waitingTicks--;
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            } else if (sleep < -TimeUnit.SECONDS.toNanos(1)) {
                // Far behind (a slow tick): carry on from now rather than rushing to catch up.
                next = System.nanoTime();
            }
        }
        StandinServer.shutdown(server);
        out.flush();
        System.exit(0);
    }
}
