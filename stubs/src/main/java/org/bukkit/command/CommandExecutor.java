// Stand-in for Bukkit's org.bukkit.command.CommandExecutor (not the real API): runs a plug-in
// command (ImprovedHoppers' HSCommand).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
