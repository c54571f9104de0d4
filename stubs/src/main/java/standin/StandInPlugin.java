// Stand-in server part: a plug-in the server presents by name only (Vault, and with `--with` the
// optional hooks): listed and enabled, with no code of its own.
package standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public final class StandInPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final PluginLogger logger;

    public StandInPlugin(Server server, String name) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, "stand-in", "");
        this.logger = new PluginLogger(this);
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getDataFolder() {
        return new File(new File(server.getWorkDir(), "plugins"), getName());
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        // Fixed true, even after the plug-ins are disabled; Bukkit's JavaPlugin follows enabling
        // and disabling.
        return true;
    }
}
