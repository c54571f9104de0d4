/*
 * Asks the GitHub releases API for the latest release tag and hands a Result to a caller-supplied
 * consumer. check runs the HTTP fetch on a Bukkit async task, so the server thread never waits on
 * the network. It then schedules the consumer back onto the main thread with the finished Result.
 * fetchLatestRelease opens connections through openConnection, follows at most one redirect by
 * hand, reads the body and pulls the tag out with extractTag's string scan instead of a JSON
 * parser. Every exception becomes a failure Result, so the consumer is never handed null.
 */
package net.norvolio.improvedhoppers.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {

    private static final String RELEASES_URL =
            "https://api.github.com/repos/example-author/ImprovedHoppersRelease/releases/latest";

    private final JavaPlugin plugin;

    public UpdateChecker(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Returns at once. The consumer runs later on the main server thread and gets either a success
     * holding the tag or a failure holding a message.
     */
    public void check(Consumer<Result> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // fetchLatestRelease runs on an async worker, so it must not touch server state. Its
        // Result is captured in the lambda and carried across to the main-thread task.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Result result = fetchLatestRelease();
            try {
                plugin.getServer().getScheduler().runTask(plugin, () -> consumer.accept(result));
            } catch (IllegalStateException ignored) {
                // The scheduler rejected the task; the result is dropped.
            }
        });
    }

    private Result fetchLatestRelease() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(RELEASES_URL);
            connection = openConnection(url);
            int responseCode = connection.getResponseCode();
            // Only one redirect hop is handled here. If the second response is another redirect,
            // it fails the HTTP_OK check below and its code is reported.
            if (isRedirect(responseCode)) {
                String redirect = connection.getHeaderField("Location");
                if (redirect == null || redirect.isEmpty()) {
                    return Result.failure("Redirect response missing Location header");
                }
                // The first connection is closed before the variable is replaced, because finally
                // only sees the latest connection.
                connection.disconnect();
                // Resolving against the current URL turns a relative Location value into an
                // absolute one.
                url = new URL(url, redirect);
                connection = openConnection(url);
                responseCode = connection.getResponseCode();
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return Result.failure("Unexpected response code: " + responseCode);
            }

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                String tag = extractTag(json.toString());
                if (tag == null || tag.isEmpty()) {
                    return Result.failure("Could not locate latest release tag in GitHub response");
                }
                return Result.success(tag);
            }
        } catch (IOException ex) {
            // Timeouts and unreachable hosts land here. A null exception message is replaced so
            // that a failure always carries text.
            return Result.failure(ex.getMessage() == null ? "I/O error" : ex.getMessage());
        } catch (Exception ex) {
            return Result.failure(ex.getMessage() == null ? "Unexpected error" : ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Both timeouts are in milliseconds, so a stalled connect or read gives up after five
        // seconds and becomes a failure Result.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        connection.setRequestProperty("User-Agent", plugin.getName() + " UpdateChecker");
        return connection;
    }

    private boolean isRedirect(int responseCode) {
        // Covers 301, 302, 303 and 308. The value 308 is a literal because HttpURLConnection has
        // no constant for it.
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 308;
    }

    /**
     * Finds the first "tag_name" key and returns its quoted string value. It returns null when the
     * key, colon or opening quote is missing, or when the string never closes. For example,
     * {"tag_name":"v1.4.2"} yields v1.4.2. A backslash copies the next character literally, so \"
     * stays inside the value instead of ending it, while \n comes out as a plain n.
     */
    static String extractTag(String payload) {
        if (payload == null || payload.isEmpty()) {
            return null;
        }
        String key = "\"tag_name\"";
        int index = payload.indexOf(key);
        if (index < 0) {
            return null;
        }
        int colon = payload.indexOf(':', index + key.length());
        if (colon < 0) {
            return null;
        }
        int firstQuote = payload.indexOf('"', colon + 1);
        if (firstQuote < 0) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        boolean escape = false;
        for (int i = firstQuote + 1; i < payload.length(); i++) {
            char ch = payload.charAt(i);
            if (escape) {
                value.append(ch);
                escape = false;
                continue;
            }
            if (ch == '\\') {
                escape = true;
                continue;
            }
            if (ch == '"') {
                return value.toString();
            }
            value.append(ch);
        }
        return null;
    }

    /**
     * An immutable outcome. On success, latestVersion holds the tag and errorMessage is null; on
     * failure it is the other way round.
     */
    public static final class Result {
        private final boolean success;
        private final String latestVersion;
        private final String errorMessage;

        private Result(boolean success, String latestVersion, String errorMessage) {
            this.success = success;
            this.latestVersion = latestVersion;
            this.errorMessage = errorMessage;
        }

        public static Result success(String latestVersion) {
            return new Result(true, latestVersion, null);
        }

        public static Result failure(String errorMessage) {
            return new Result(false, null, errorMessage);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
