/*
 * Runs the plugin's main command by matching the lowercased first argument to a branch. Each
 * branch checks its own permission node, then hands off to the plugin, session helpers, item
 * factories or the settings menu. Every reply goes through sendMessage or sendList. These prefer a
 * MessageService entry and fall back to a built-in color-coded string, so a configured but empty
 * entry silences that reply instead of bringing back the default. The settings branch walks the
 * player's line of sight to a hopper block and looks up its node by location key. Tab completion
 * offers the subcommand names that match the typed prefix.
 */
package net.norvolio.improvedhoppers.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.LinkSessions;
import net.norvolio.improvedhoppers.gui.SettingsMenu;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.nms.NmsAdapter;
import net.norvolio.improvedhoppers.nms.PluginKey;
import net.norvolio.improvedhoppers.util.Items;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.PlayerCompat;
import net.norvolio.improvedhoppers.util.RestoreSessions;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.BlockIterator;

/**
 * Handles /ImprovedHoppers: a bare call prints help, "update", "reload" and "power" work from any
 * sender, and every other subcommand needs a player. Tab completion only answers for that exact alias.
 */
public class HSCommand implements CommandExecutor, TabCompleter {
    /**
     * Shared by every branch as the source of config, messages, the NMS adapter, persistent-data
     * keys, the node map and the reload, power and update actions.
     */
    private final ImprovedHoppers plugin;

    public HSCommand(ImprovedHoppers plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // May be null; resolveMessage and resolveList then go straight to the built-in fallback
        // text.
        MessageService messages = plugin.getMessageService();
        if (args.length == 0) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                sendMessage(p, messages, "commands.help.player.header", "&bImproved Hoppers &7- Commands:");
                sendList(p, messages, "commands.help.player.lines", Arrays.asList(
                         "&f/ImprovedHoppers wand &7- get a link wand for multi-linking",
                         "&f/ImprovedHoppers settings &7- open settings",
                         "&f/ImprovedHoppers remote &7- get a remote controller",
                         "&f/ImprovedHoppers restore &7- restore a broken hopper in hand",
                         "&f/ImprovedHoppers reload &7- reload config",
                         "&f/ImprovedHoppers power apply &7- reapply power settings"
                ));
                // Either the specific update node or the broad admin node shows this line, the
                // same pair the update branch accepts.
                if (p.hasPermission("improvedhoppers.admin.update") || p.hasPermission("improvedhoppers.admin")) {
                    sendMessage(p, messages, "commands.help.player.update", "&f/ImprovedHoppers update &7- check for plugin updates");
                }
                sendMessage(p, messages, "commands.help.player.tip", "&7Tip: craft or place an Improved Hopper to get started.");
            } else {
                sendMessage(sender, messages, "commands.help.console.header", "&bImproved Hoppers &7- Commands:");
                sendList(sender, messages, "commands.help.console.lines", Arrays.asList(
                        "&f/ImprovedHoppers reload",
                        "&f/ImprovedHoppers power apply",
                        "&f/ImprovedHoppers update"
                ));
            }
            return true;
        }

        // Locale.ROOT keeps matching independent of the server's default locale, which could
        // otherwise change how letters such as "I" lowercase. Only the first argument is
        // normalized this way.
        String cmd = args[0].toLowerCase(Locale.ROOT);

        if (cmd.equals("update")) {
            if (!(sender.hasPermission("improvedhoppers.admin.update") || sender.hasPermission("improvedhoppers.admin"))) {
                sendMessage(sender, messages, "commands.errors.no-permission", "&cNo permission.");
                return true;
            }
            plugin.runUpdateCheck(sender, true);
            return true;
        }

        // "reload" and "power" read nothing of a player either, so the console can run them too.
        if (cmd.equals("reload")) {
            if (!sender.hasPermission("improvedhoppers.admin.reload")) {
                sendMessage(sender, messages, "commands.errors.no-permission", "&cNo permission.");
                return true;
            }
            plugin.reloadAll();
            sendMessage(sender, messages, "commands.reload.success", "&aConfig reloaded.");
            return true;
        }
        if (cmd.equals("power")) {
            // The power branch reuses the reload permission node rather than having its own.
            if (!sender.hasPermission("improvedhoppers.admin.reload")) {
                sendMessage(sender, messages, "commands.errors.no-permission", "&cNo permission.");
                return true;
            }
            // "apply" matches in any case and later arguments are ignored. A bare "power" or any
            // other second word prints the usage line.
            if (args.length >= 2 && args[1].equalsIgnoreCase("apply")) {
                plugin.applyPowerSettings();
                sendMessage(sender, messages, "commands.power.applied", "&aPower settings applied.");
            } else {
                sendMessage(sender, messages, "commands.power.usage", "&cUsage: /ImprovedHoppers power apply");
            }
            return true;
        }

        // Every branch past this point needs a player. A console that sends an unknown subcommand
        // therefore gets "Players only." rather than "Unknown subcommand."
        if (!(sender instanceof Player)) {
            sendMessage(sender, messages, "commands.errors.players-only", "&cPlayers only.");
            return true;
        }

        Player p = (Player) sender;

        switch (cmd) {
            case "wand": {
                if (!p.hasPermission("improvedhoppers.user.wand")) {
                    sendMessage(p, messages, "commands.errors.no-permission", "&cNo permission.");
                    return true;
                }
                // The wand toggles. The session flag decides which way it goes, not whether a wand
                // item is in the inventory. A player who dropped the wand still gets it disabled,
                // and only stacks equal to the first wand found are removed.
                if (LinkSessions.wandEnabled(p.getUniqueId())) {
                    LinkSessions.disableWand(p.getUniqueId());
                    // remove every stack equal to the first link wand found in the inventory
                    Arrays.stream(p.getInventory().getContents())
                            .filter(Items::isLinkWand)
                            .findFirst()
                            .ifPresent(it -> p.getInventory().remove(it));
                    sendMessage(p, messages, "commands.wand.disabled", "&aLink wand disabled.");
                } else {
                    p.getInventory().addItem(Items.linkWand());
                    // The item goes in before the session flag is set, so the flag reflects a wand
                    // that was just handed out.
                    LinkSessions.enableWand(p.getUniqueId());
                    sendMessage(p, messages, "commands.wand.enabled", "&aLink wand enabled. Run /ImprovedHoppers wand again to disable.");
                }
                return true;
            }
            case "remote": {
                if (!p.hasPermission("improvedhoppers.user.remote")) {
                    sendMessage(p, messages, "commands.errors.no-permission", "&cNo permission.");
                    return true;
                }
                // Unlike the wand, the remote toggles on whether the item is present. Holding one
                // removes every stack equal to the first match; otherwise a new one is added.
                Optional<ItemStack> remote = Arrays.stream(p.getInventory().getContents())
                        .filter(Items::isRemoteController)
                        .findFirst();
                if (remote.isPresent()) {
                    ItemStack existing = remote.get();
                    p.getInventory().remove(existing);
                    sendMessage(p, messages, "commands.remote.removed", "&aRemote controller removed.");
                } else {
                    p.getInventory().addItem(Items.remoteController());
                    sendMessage(p, messages, "commands.remote.added", "&aRemote controller added. Run /ImprovedHoppers remote again to remove.");
                }
                return true;
            }
            case "restore": {
                if (!p.hasPermission("improvedhoppers.user.restore")) {
                    sendMessage(p, messages, "commands.errors.no-permission", "&cNo permission.");
                    return true;
                }

                // Holding a hopper repairs that item directly. With anything else in hand, a
                // restore session starts and the player is asked to right-click the broken hopper
                // block instead.
                ItemStack hand = PlayerCompat.mainHandItem(p);
                if (hand != null && hand.getType() == Material.HOPPER) {
                    // Without meta there is no display name or persistent data to check, so the
                    // hopper is treated as a plain item.
                    if (!hand.hasItemMeta()) {
                        sendMessage(p, messages, "commands.restore.missing-meta", "&cThat hopper is missing Improved Hoppers data.");
                        return true;
                    }

                    NmsAdapter adapter = plugin.getNmsAdapter();
                    PluginKey idKey = plugin.getImprovedHopperIdKey();
                    // The configured name goes through Text.color first, so a value like
                    // "&bImproved Hopper" is compared in the same colored form the item's display
                    // name carries.
                    String nameCfg = Text.color(plugin.getConfig().getString("recipes.improvedHopper.resultName", "&bImproved Hopper"));
                    ItemMeta meta = hand.getItemMeta();
                    // Computed before the adapter check because it is a second proof of origin. A
                    // hopper that shows the configured name counts as an Improved Hopper even when
                    // its id is gone.
                    boolean nameMatches = nameCfg.equals(meta.getDisplayName());

                    // Without the adapter or the id key, no persistent data can be read or
                    // written, so nothing is changed.
                    if (adapter == null || idKey == null) {
                        sendMessage(p, messages, "commands.restore.unavailable", "&cUnable to restore this hopper on this server.");
                        return true;
                    }

                    String id = adapter.getString(meta, idKey);
                    // Rejected only when both proofs fail. A blank id with the name "Hopper" stops
                    // here. A blank id with the configured name continues and gets a fresh id
                    // below.
                    if ((id == null || id.trim().isEmpty()) && !nameMatches) {
                        sendMessage(p, messages, "commands.restore.missing-id", "&cThat hopper is missing Improved Hoppers data.");
                        return true;
                    }

                    PluginKey k = plugin.getImprovedHopperKey();
                    // The marker byte under the improved-hopper key means the item already works.
                    // If that key is null, this check is skipped and the restore goes ahead
                    // without writing a marker.
                    if (k != null && adapter.hasByte(meta, k)) {
                        sendMessage(p, messages, "commands.restore.already", "&eThat hopper is already functional.");
                        return true;
                    }

                    // getItemMeta returns a copy, so none of the edits below touch the stack until
                    // setItemMeta applies them.
                    ItemMeta fixed = hand.getItemMeta();
                    fixed.setDisplayName(nameCfg);
                    if (k != null) {
                        adapter.setByte(fixed, k, (byte) 1);
                    }
                    // An existing id is kept so the restored item keeps its identity. Only a
                    // missing or blank id is replaced by a random UUID.
                    if (id == null || id.trim().isEmpty()) {
                        adapter.setString(fixed, idKey, UUID.randomUUID().toString());
                    }
                    hand.setItemMeta(fixed);
                    sendMessage(p, messages, "commands.restore.success", "&aRestored your Improved Hopper.");
                } else {
                    // 45_000L is passed as the session length. The matching right-click is handled
                    // outside this class.
                    RestoreSessions.start(p.getUniqueId(), 45_000L);
                    sendMessage(p, messages, "commands.restore.click-target", "&eRight-click the broken hopper you want to restore.");
                }
                return true;
            }
            case "settings": {
                if (!p.hasPermission("improvedhoppers.user.settings")) {
                    sendMessage(p, messages, "commands.errors.no-permission", "&cNo permission.");
                    return true;
                }
                // Null means the player is not looking at a hopper within reach, or the hopper has
                // no registered node.
                HopperNode node = targetNode(p);
                boolean isAdmin = p.hasPermission("improvedhoppers.admin");
                boolean canAdminSettings = p.hasPermission("improvedhoppers.admin.settings");
                // Only when no hopper is targeted does the admin.settings node open the global
                // admin menu. Looking at a hopper always goes through the canManage check below.
                if (node == null) {
                    if (canAdminSettings) {
                        SettingsMenu.openAdmin(p);
                    } else {
                        sendMessage(p, messages, "commands.settings.look-at-hopper", "&cLook at a claimed hopper.");
                    }
                    return true;
                }
                // The flag passed here comes from the broad admin node, not from admin.settings.
                if (!node.canManage(p.getUniqueId(), isAdmin)) {
                    sendMessage(p, messages, "commands.errors.no-access", "&cYou don't have access.");
                    return true;
                }
                SettingsMenu.open(p, node);
                return true;
            }
            default: {
                sendMessage(p, messages, "commands.errors.unknown-subcommand", "&cUnknown subcommand.");
                return true;
            }
        }
    }

    /**
     * Sends nothing for a null target or a blank resolved text, which lets a configured empty
     * message switch a reply off. Placeholders reach only the MessageService lookup; the fallback
     * text is sent without substitution.
     */
    private void sendMessage(CommandSender target, MessageService messages, String path, String fallback, Object... placeholders) {
        if (target == null) {
            return;
        }

        String resolved = resolveMessage(messages, path, fallback, placeholders);
        if (resolved == null || resolved.trim().isEmpty()) {
            return;
        }

        target.sendMessage(resolved);
    }

    private void sendList(CommandSender target, MessageService messages, String path, List<String> fallback) {
        if (target == null) {
            return;
        }

        // Blank lines are skipped here as well as in resolveList, because a configured list is
        // returned without filtering.
        List<String> resolved = resolveList(messages, path, fallback);
        for (String line : resolved) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            target.sendMessage(line);
        }
    }

    /**
     * A non-blank configured text wins. If the path exists but resolves blank, that blank value is
     * returned so the caller stays silent. Only a missing path, or no service or path at all,
     * falls through to the colored fallback, and a blank fallback gives null.
     */
    private String resolveMessage(MessageService messages, String path, String fallback, Object... placeholders) {
        if (messages != null && path != null && !path.trim().isEmpty()) {
            boolean exists = messages.contains(path);
            String translated = (placeholders == null || placeholders.length == 0)
                    ? messages.get(path)
                    : messages.get(path, placeholders);
            if (translated != null && !translated.trim().isEmpty()) {
                return translated;
            }
            if (exists) {
                return translated;
            }
        }

        if (fallback == null || fallback.trim().isEmpty()) {
            return null;
        }

        return Text.color(fallback);
    }

    /**
     * Same order as resolveMessage, but for lines. A configured list that exists and is empty or
     * null becomes an empty list. The fallback has blank lines dropped and each remaining line
     * passed through Text.color.
     */
    private List<String> resolveList(MessageService messages, String path, List<String> fallback) {
        if (messages != null && path != null && !path.trim().isEmpty()) {
            boolean exists = messages.contains(path);
            List<String> translated = messages.getList(path);
            if (translated != null && !translated.isEmpty()) {
                return translated;
            }
            if (exists) {
                return translated != null ? translated : Collections.emptyList();
            }
        }

        if (fallback == null || fallback.isEmpty()) {
            return Collections.emptyList();
        }

        // Sized to the fallback even though blank lines are dropped, so it may end up shorter than
        // its capacity.
        List<String> colored = new ArrayList<>(fallback.size());
        for (String line : fallback) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            colored.add(Text.color(line));
        }
        return colored;
    }

    /** Returns the targeted block only if it is a HOPPER. */
    private Block targetHopperBlock(Player p) {
        // Reach in blocks along the line of sight, passed to BlockIterator as its maximum
        // distance.
        final int DIST = 6;
        Block target = targetBlock(p, DIST);
        if (target == null) return null;
        if (target.getType() != Material.HOPPER) return null;
        return target;
    }

    private HopperNode targetNode(Player p) {
        final Block targetBlock = targetHopperBlock(p);
        if (targetBlock == null) return null;
        // A hopper block with no entry in the node map yields null, the same result as not
        // targeting a hopper.
        return plugin.getNodes().get(LocationKey.of(targetBlock.getLocation()));
    }

    /** Returns the first non-air block along the player's line of sight within the distance, or null. */
    private Block targetBlock(Player p, int distance) {
        try {
            // BlockIterator starts at the player's eye position and walks block by block toward
            // the look direction.
            final Iterator<Block> it = new BlockIterator(p, distance);
            if (!it.hasNext()) return null;
            Block first = null;
            while (it.hasNext()) {
                first = it.next();
                // Only Material.AIR is skipped, so any other block type, solid or not, ends the
                // walk and is returned.
                if (first.getType() != Material.AIR) return first;
            }
            return null;
        } catch (NoSuchElementException ex) {
            return null;
        } catch (Exception ex) {
            // Guard against any unexpected runtime differences between servers.
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!alias.equalsIgnoreCase("ImprovedHoppers")) return Collections.emptyList();
        if (args.length == 1) {
            // The list is the same for every sender and ignores permissions. Each name is kept
            // when it starts with the lowercased typed text, so "re" gives remote, restore and
            // reload.
            return Arrays.asList("wand", "settings", "remote", "restore", "reload", "power", "update").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        // The only second-level completion is "apply" after "power". Every other position
        // completes to nothing.
        if (args.length == 2 && args[0].equalsIgnoreCase("power")) {
            return Arrays.asList("apply").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
