// Stand-in for Bukkit's org.bukkit.command.TabCompleter (not the real API): completes a plug-in
// command's arguments (ImprovedHoppers' HSCommand).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
