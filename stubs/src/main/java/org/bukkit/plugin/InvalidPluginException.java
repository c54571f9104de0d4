// Stand-in for Bukkit's org.bukkit.plugin.InvalidPluginException (not the real API): a plug-in
// the stand-in server cannot load.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
