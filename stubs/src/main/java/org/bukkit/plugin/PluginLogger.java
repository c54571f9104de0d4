// Stand-in for Bukkit's org.bukkit.plugin.PluginLogger (not the real API): a plug-in's logger;
// each record it lets through is printed by the server as `[log] [<plug-in>] ...`.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;

public class PluginLogger extends Logger {
    private final String prefix;
    private final Server server;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName() == null ? context.getName()
                : context.getClass().getCanonicalName(), null);
        // Bukkit uses the plugin.yml prefix here when one is set; this stub always uses the
        // plug-in name.
        this.prefix = "[" + context.getDescription().getName() + "] ";
        this.server = context.getServer();
        // Bukkit's logger sets the server logger as its parent and passes each prefixed record on
        // to it; here records reach no handler and go straight to the server's print.
        setUseParentHandlers(false);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord logRecord) {
        if (!isLoggable(logRecord.getLevel())) {
            return;
        }
        String message = logRecord.getMessage();
        if (message != null && logRecord.getParameters() != null && logRecord.getParameters().length > 0) {
            message = java.text.MessageFormat.format(message, logRecord.getParameters());
        }
        Level level = logRecord.getLevel();
        String levelText = level == Level.INFO ? "" : level.getName() + ": ";
        server.print("[log] " + prefix + levelText + message);
        Throwable thrown = logRecord.getThrown();
        if (thrown != null) {
            server.printStackTrace(thrown);
        }
    }
}
