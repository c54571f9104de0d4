// Stand-in for Bukkit's org.bukkit.configuration.InvalidConfigurationException (not the real API).
package org.bukkit.configuration;

/** Thrown when configuration text cannot be read as a configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
