// Stand-in for Bukkit's org.bukkit.Sound (not the real API): only what ImprovedHoppers calls.
package org.bukkit;

/** The plug-in resolves its click sound by name; only the current name exists here. */
public enum Sound {
    UI_BUTTON_CLICK
}
