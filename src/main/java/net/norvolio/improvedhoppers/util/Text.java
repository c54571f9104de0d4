/*
 * Translates '&'-prefixed colour codes in a string into Bukkit chat colour codes.
 */
package net.norvolio.improvedhoppers.util;

import org.bukkit.ChatColor;

public class Text {
    public static String color(String s){ return ChatColor.translateAlternateColorCodes('&', s); }
}
