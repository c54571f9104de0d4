// Stand-in for Bukkit's org.bukkit.command.Command (not the real API): a command with the name,
// aliases, usage and permission that plugin.yml gives it.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Command {
    private final String name;
    private String description = "";
    private String usageMessage;
    private List<String> aliases = new ArrayList<>();
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Abstract in this stub, unlike Bukkit's Command, which has a body that completes online
     * player names.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * This stub has no registration state, so the aliases always change; Bukkit keeps a registered
     * command's active aliases until it is unregistered.
     */
    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    /** True when the name or an alias is this label (letter case ignored). */
    public boolean isLabel(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        if (name.toLowerCase(Locale.ROOT).equals(l)) return true;
        for (String alias : aliases) {
            if (alias.toLowerCase(Locale.ROOT).equals(l)) return true;
        }
        return false;
    }

    /** As Bukkit: without the command's permission the sender is told so and false returned. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        if (permissionMessage == null) {
            target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command."
                    + " Please contact the server administrators if you believe that this is in error.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) {
                target.sendMessage(line);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
