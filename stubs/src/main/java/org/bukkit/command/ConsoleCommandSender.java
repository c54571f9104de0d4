// Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender (not the real API): the server
// console; what it is sent is printed as `[console] ...`.
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + message);
    }

    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** The console holds every permission. */
    @Override
    public boolean hasPermission(String name) {
        // Bukkit still denies not-op and false-default permissions here.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
