// Stand-in for Bukkit's org.bukkit.plugin.InvalidDescriptionException (not the real API): a
// plugin.yml the stand-in server cannot use.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
