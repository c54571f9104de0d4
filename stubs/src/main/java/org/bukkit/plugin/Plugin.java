// Stand-in for Bukkit's org.bukkit.plugin.Plugin (not the real API; an interface, as bStats calls
// it): a loaded plug-in, ImprovedHoppers or one of the plug-ins the server presents.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    File getDataFolder();

    Server getServer();

    boolean isEnabled();
}
