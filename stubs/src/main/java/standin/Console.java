// Stand-in server part: the console command parser. One line is one command (STANDIN.md's table);
// it runs on the main thread between ticks. Unknown commands and bad arguments print a usage
// line and change nothing.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.ExpBottleEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

import standin.hooks.OptionalPlugins;

public final class Console {
    private static final Pattern SENDER_COMMAND = Pattern.compile("^([A-Za-z0-9_]+):\\s*/(.*)$");

    private static final String[] USAGE = {
        "join <player> [op]", "quit <player>", "op <player>", "perm <player> <node> <true|false>",
        "money <player> [amount]", "<player>: /<command line>", "console: /<command line>",
        "tab <player|console> /<partial command line>", "chat <player> <text>",
        "give <player> <MATERIAL> [amount]", "hold <player> <0-8>", "inv <player>",
        "craft <player> <9 materials or ->", "tp <player> <x> <y> <z>", "look <player> <x> <y> <z>",
        "sneak <player> <on|off>", "place <player> <x> <y> <z>", "break <player> <x> <y> <z>",
        "use <player> [<x> <y> <z>]", "hit <player> [<x> <y> <z>]", "toss <player>", "throw <player>",
        "setblock <x> <y> <z> <MATERIAL> [world]", "block <x> <y> <z> [world]",
        "put <x> <y> <z> <MATERIAL> [amount]", "drop <x> <y> <z> <MATERIAL> [amount]",
        "orb <x> <y> <z> <xp>", "entities", "chunk <x> <z> <load|unload>", "view <player>",
        "click <player> <slot> [left|right|shift|shiftright|key<0-8>]", "close <player>", "particles",
        "holograms", "wait <ticks>", "stop"
    };

    private final Server server;
    private final IntConsumer waiter;
    private final Runnable stopper;

    /** waiter lets the given number of ticks pass; stopper stops the server. */
    public Console(Server server, IntConsumer waiter, Runnable stopper) {
        this.server = server;
        this.waiter = waiter;
        this.stopper = stopper;
    }

    /** Runs one console line; a blank line or a `#` comment does nothing. */
    public void execute(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        try {
            Matcher m = SENDER_COMMAND.matcher(line);
            if (m.matches()) {
                senderCommand(m.group(1), m.group(2));
                return;
            }
            String[] a = line.split("\\s+");
            String[] args = Arrays.copyOfRange(a, 1, a.length);
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join": join(args); break;
                case "quit": quit(args); break;
                case "op": op(args); break;
                case "perm": perm(args); break;
                case "money": money(args); break;
                case "tab": tab(rawLine.stripLeading(), args); break;
                case "chat": chat(line, args); break;
                case "give": give(args); break;
                case "hold": hold(args); break;
                case "inv": inv(args); break;
                case "craft": craft(args); break;
                case "tp": tp(args); break;
                case "look": look(args); break;
                case "sneak": sneak(args); break;
                case "place": place(args); break;
                case "break": breakBlock(args); break;
                case "use": interact(args, true); break;
                case "hit": interact(args, false); break;
                case "toss": toss(args); break;
                case "throw": throwBottle(args); break;
                case "setblock": setblock(args); break;
                case "block": block(args); break;
                case "put": put(args); break;
                case "drop": drop(args); break;
                case "orb": orb(args); break;
                case "entities": entities(); break;
                case "chunk": chunk(args); break;
                case "view": view(args); break;
                case "click": click(args); break;
                case "close": close(args); break;
                case "particles": particles(); break;
                case "holograms": holograms(); break;
                case "wait": waitTicks(args); break;
                case "stop": stopper.run(); break;
                default:
                    throw new Usage("unknown command '" + a[0] + "'; commands: " + String.join(" | ", USAGE));
            }
        } catch (Usage u) {
            server.print("[usage] " + u.getMessage());
        } catch (RuntimeException | LinkageError | AssertionError e) {
            // Whatever the plug-in throws is shown; the server runs on.
            server.print("[error] '" + line + "' failed: " + e);
            server.printStackTrace(e);
        }
    }

    /** A bad console line: its message is the usage to print. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message, null, false, false);
        }
    }

    // ----- argument helpers -----

    private static void need(String[] args, int min, int max, String usage) {
        if (args.length < min || args.length > max) {
            throw new Usage(usage);
        }
    }

    private static int integer(String value, String usage) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Usage(usage);
        }
    }

    private static double decimal(String value, String usage) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new Usage(usage);
        }
    }

    private static Material material(String name, String usage) {
        Material m = Material.matchMaterial(name);
        if (m == null) {
            throw new Usage("unknown material '" + name + "'; " + usage);
        }
        return m;
    }

    private Player online(String name, String usage) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new Usage("no player named '" + name + "' is online; " + usage);
        }
        return p;
    }

    private Player known(String name, String usage) {
        Player p = server.getKnownPlayer(name);
        if (p == null) {
            throw new Usage("no player named '" + name + "' has joined; " + usage);
        }
        return p;
    }

    private World world(String name, String usage) {
        World w = server.getWorld(name);
        if (w == null) {
            throw new Usage("unknown world '" + name + "'; " + usage);
        }
        return w;
    }

    private Block blockAt(String[] args, int from, String worldName, String usage) {
        World w = world(worldName, usage);
        return w.getBlockAt(integer(args[from], usage), integer(args[from + 1], usage), integer(args[from + 2], usage));
    }

    private static String where(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ() + (b.getWorld().getName().equals("world") ? ""
                : " " + b.getWorld().getName());
    }

    /** An item as the console shows it: material, amount, name, lore and data container entries. */
    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder();
        sb.append(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                sb.append(" name=\"").append(meta.getDisplayName()).append('"');
            }
            List<String> lore = meta.getLore();
            if (lore != null && !lore.isEmpty()) {
                sb.append(" lore=[");
                for (int i = 0; i < lore.size(); i++) {
                    sb.append(i == 0 ? "\"" : ", \"").append(lore.get(i)).append('"');
                }
                sb.append(']');
            }
            if (!meta.getPersistentDataContainer().isEmpty()) {
                sb.append(" data=").append(meta.getPersistentDataContainer());
            }
        }
        return sb.toString();
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    // ----- players -----

    private void join(String[] args) {
        String usage = "join <player> [op]";
        need(args, 1, 2, usage);
        if (args.length == 2 && !args[1].equalsIgnoreCase("op")) {
            throw new Usage(usage);
        }
        String name = args[0];
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new Usage("a player name is 1-16 letters, digits or _; " + usage);
        }
        if (server.getPlayerExact(name) != null) {
            throw new Usage(name + " is online already; " + usage);
        }
        // Someone who joined before comes back as the same player (inventory, op, permissions).
        Player p = server.getKnownPlayer(name);
        World world = server.getWorld("world");
        if (p == null) {
            p = new Player(name, Server.offlinePlayerId(name), new Location(world, 0.5, 65, 0.5));
        } else {
            // A returning player always comes back at 0.5 65 0.5 in the world named world; a real
            // server puts them where they left.
            p.teleport(new Location(world, 0.5, 65, 0.5));
        }
        if (args.length == 2) {
            p.setOp(true);
        }
        server.addOnlinePlayer(p);
        String message = "\u00a7e" + p.getName() + " joined the game";
        server.getPluginManager().callEvent(new PlayerJoinEvent(p, message));
        // The printed line is the message as built, so a join message a handler sets on the event
        // does not show; a server broadcasts the event's message.
        server.print("[server] " + message);
    }

    private void quit(String[] args) {
        String usage = "quit <player>";
        need(args, 1, 1, usage);
        Player p = online(args[0], usage);
        // As a server does on disconnect: the open inventory closes first, then the quit event.
        p.closeInventory();
        String message = "\u00a7e" + p.getName() + " left the game";
        server.getPluginManager().callEvent(new PlayerQuitEvent(p, message));
        server.removeOnlinePlayer(p);
        // As with join, a quit message a handler sets on the event is not what gets printed.
        server.print("[server] " + message);
    }

    private void op(String[] args) {
        String usage = "op <player>";
        need(args, 1, 1, usage);
        Player p = known(args[0], usage);
        p.setOp(true);
        server.print("[op] " + p.getName() + " is op");
    }

    private void perm(String[] args) {
        String usage = "perm <player> <node> <true|false>";
        need(args, 3, 3, usage);
        Player p = known(args[0], usage);
        if (!args[2].equalsIgnoreCase("true") && !args[2].equalsIgnoreCase("false")) {
            throw new Usage(usage);
        }
        boolean value = Boolean.parseBoolean(args[2].toLowerCase(Locale.ROOT));
        p.setPermission(args[1], value);
        server.print("[perm] " + p.getName() + " " + args[1] + " = " + value);
        OptionalPlugins.permissionChanged(p);
    }

    private void money(String[] args) {
        String usage = "money <player> [amount]";
        need(args, 1, 2, usage);
        OfflinePlayer who = server.getOfflinePlayer(args[0]);
        Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
        if (args.length == 2) {
            double amount = decimal(args[1], usage);
            ((StandinEconomy) economy).setBalance(who.getUniqueId(), amount);
        }
        server.print("[money] " + args[0] + ": " + economy.getBalance(who));
    }

    // ----- commands, tab completion, chat -----

    private CommandSender sender(String name, String usage) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : online(name, usage);
    }

    private void senderCommand(String who, String commandLine) {
        CommandSender sender = sender(who, "<player>: /<command line> or console: /<command line>");
        dispatch(sender, commandLine);
    }

    /** As a server: the first word picks the command, the rest split at single spaces. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String label = parts[0];
        PluginCommand command = server.getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            server.print("[server] command '/" + commandLine + "' of " + sender.getName() + " failed");
            server.printStackTrace(e.getCause() != null ? e.getCause() : e);
        }
    }

    private void tab(String line, String[] args) {
        String usage = "tab <player|console> /<partial command line>";
        if (args.length < 2 || !args[1].startsWith("/")) {
            throw new Usage(usage);
        }
        CommandSender sender = sender(args[0], usage);
        // The partial line keeps its trailing space: "/cmd " completes the first argument.
        String partial = line.substring(line.indexOf('/') + 1);
        List<String> completions = new ArrayList<>();
        int space = partial.indexOf(' ');
        if (space < 0) {
            String prefix = partial.toLowerCase(Locale.ROOT);
            // Command names are offered with no permission check, and only plug-in commands are
            // offered; Bukkit leaves out commands the sender may not use.
            for (org.bukkit.plugin.Plugin plugin : server.getPluginManager().getPlugins()) {
                if (!(plugin instanceof org.bukkit.plugin.java.JavaPlugin)) continue;
                for (String name : plugin.getDescription().getCommands().keySet()) {
                    PluginCommand c = server.getPluginCommand(name);
                    if (c == null) continue;
                    List<String> labels = new ArrayList<>();
                    labels.add(c.getName());
                    labels.addAll(c.getAliases());
                    for (String l : labels) {
                        if (l.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                            completions.add("/" + l);
                        }
                    }
                }
            }
        } else {
            String label = partial.substring(0, space);
            PluginCommand command = server.getPluginCommand(label);
            if (command == null) {
                server.print("[tab] (unknown command /" + label + ")");
                return;
            }
            String[] cmdArgs = partial.substring(space + 1).split(" ", -1);
            List<String> answer = command.tabComplete(sender, label, cmdArgs);
            if (answer != null) {
                completions.addAll(answer);
            }
        }
        server.print("[tab] " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private void chat(String line, String[] args) {
        String usage = "chat <player> <text>";
        if (args.length < 2) {
            throw new Usage(usage);
        }
        Player p = online(args[0], usage);
        String text = line.trim().split("\\s+", 3)[2];
        Set<Player> recipients = new HashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, recipients);
        // As a server: chat events are fired off the main thread; the console waits for them.
        Thread thread = new Thread(() -> server.getPluginManager().callEvent(event), "Async Chat Thread - " + p.getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) {
            // The plain name fills %1$s where a server uses the player's display name, and the
            // line is printed once whatever the recipients set holds.
            server.print("[chat] " + String.format(event.getFormat(), p.getName(), event.getMessage()));
        }
    }

    // ----- inventory -----

    private void give(String[] args) {
        String usage = "give <player> <MATERIAL> [amount]";
        need(args, 2, 3, usage);
        Player p = online(args[0], usage);
        Material m = material(args[1], usage);
        if (!m.isItem() || m.isAir()) {
            throw new Usage(m + " is not an item; " + usage);
        }
        int amount = args.length == 3 ? integer(args[2], usage) : 1;
        if (amount < 1) {
            throw new Usage(usage);
        }
        Map<Integer, ItemStack> left = p.getInventory().addItem(new ItemStack(m, amount));
        int leftover = 0;
        for (ItemStack s : left.values()) {
            leftover += s.getAmount();
        }
        server.print("[give] " + p.getName() + ": " + (amount - leftover) + " " + m
                + (leftover > 0 ? " (" + leftover + " did not fit)" : ""));
    }

    private void hold(String[] args) {
        String usage = "hold <player> <0-8>";
        need(args, 2, 2, usage);
        Player p = online(args[0], usage);
        int slot = integer(args[1], usage);
        if (slot < 0 || slot > 8) {
            throw new Usage(usage);
        }
        p.getInventory().setHeldItemSlot(slot);
        ItemStack held = p.getInventory().getItemInMainHand();
        server.print("[hold] " + p.getName() + ": slot " + slot + " " + (empty(held) ? "(empty)" : describe(held)));
    }

    private void inv(String[] args) {
        String usage = "inv <player>";
        need(args, 1, 1, usage);
        Player p = online(args[0], usage);
        PlayerInventory inv = p.getInventory();
        server.print("[inv] " + p.getName() + " (held slot " + inv.getHeldItemSlot() + ")");
        printSlots("[inv]", inv);
    }

    /** Each non-empty slot as `<tag>   <slot>: <item>`, or `(empty)`. */
    private void printSlots(String tag, Inventory inventory) {
        boolean any = false;
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (!empty(item)) {
                server.print(tag + "   " + i + ": " + describe(item));
                any = true;
            }
        }
        if (!any) {
            server.print(tag + "   (empty)");
        }
    }

    /**
     * The grid is given row by row (- for empty). The matching shaped recipe's result is put in
     * the grid's result slot; PrepareItemCraftEvent may change it, and the player gets what is
     * there then.
     */
    private void craft(String[] args) {
        String usage = "craft <player> <9 materials or ->";
        need(args, 10, 10, usage);
        Player p = online(args[0], usage);
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            String token = args[i + 1];
            matrix[i] = token.equals("-") ? null : new ItemStack(material(token, usage));
        }
        CraftingInventory grid = new CraftingInventory(p);
        grid.setMatrix(matrix);
        // Only shaped recipes are tried, so a grid that fits a shapeless recipe gets no result
        // here, unlike in the game.
        ShapedRecipe recipe = findShapedRecipe(matrix);
        grid.setResult(recipe == null ? null : recipe.getResult());
        InventoryView view = new InventoryView(grid, p.getInventory(), p, grid.getTitle());
        server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
        ItemStack result = grid.getResult();
        if (empty(result)) {
            server.print("[craft] " + p.getName() + ": no result" + (recipe == null ? " (no recipe matches)" : ""));
            return;
        }
        // The ingredients are not used up and no CraftItemEvent is fired, as they would be when a
        // player takes a result on a server; the result goes straight to the inventory.
        Map<Integer, ItemStack> left = p.getInventory().addItem(result.clone());
        for (ItemStack s : left.values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), s);
        }
        server.print("[craft] " + p.getName() + ": " + describe(result)
                + (recipe instanceof org.bukkit.Keyed ? " (recipe " + ((org.bukkit.Keyed) recipe).getKey() + ")" : ""));
    }

    private ShapedRecipe findShapedRecipe(ItemStack[] matrix) {
        java.util.Iterator<Recipe> it = server.recipeIterator();
        while (it.hasNext()) {
            Recipe r = it.next();
            if (r instanceof ShapedRecipe && matches((ShapedRecipe) r, matrix)) {
                return (ShapedRecipe) r;
            }
        }
        return null;
    }

    /** The shape anywhere in the 3x3 grid, as given or mirrored, and nothing else in the grid. */
    private static boolean matches(ShapedRecipe recipe, ItemStack[] matrix) {
        String[] shape = recipe.getShape();
        if (shape.length == 0) return false;
        int h = shape.length;
        int w = shape[0].length();
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        for (int dy = 0; dy + h <= 3; dy++) {
            for (int dx = 0; dx + w <= 3; dx++) {
                for (int mirror = 0; mirror < 2; mirror++) {
                    if (matchesAt(shape, choices, matrix, dx, dy, mirror == 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean matchesAt(String[] shape, Map<Character, RecipeChoice> choices, ItemStack[] matrix,
            int dx, int dy, boolean mirrored) {
        int h = shape.length;
        int w = shape[0].length();
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                ItemStack cell = matrix[y * 3 + x];
                int sx = x - dx;
                int sy = y - dy;
                RecipeChoice want = null;
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    char c = shape[sy].charAt(mirrored ? w - 1 - sx : sx);
                    want = c == ' ' ? null : choices.get(c);
                }
                if (want == null) {
                    if (!empty(cell)) return false;
                } else if (empty(cell) || !want.test(cell)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ----- moving and looking -----

    private void tp(String[] args) {
        String usage = "tp <player> <x> <y> <z>";
        need(args, 4, 4, usage);
        Player p = online(args[0], usage);
        // As Minecraft's /tp: whole x and z numbers mean the centre of the block.
        double x = decimal(args[1], usage) + (args[1].contains(".") ? 0 : 0.5);
        double y = decimal(args[2], usage);
        double z = decimal(args[3], usage) + (args[3].contains(".") ? 0 : 0.5);
        // Moved from where the player is, so the facing stays.
        Location from = p.getLocation();
        p.teleport(from.clone().add(x - from.getX(), y - from.getY(), z - from.getZ()));
        server.print("[tp] " + p.getName() + " at " + x + " " + y + " " + z);
    }

    private void look(String[] args) {
        String usage = "look <player> <x> <y> <z>";
        need(args, 4, 4, usage);
        Player p = online(args[0], usage);
        int x = integer(args[1], usage);
        int y = integer(args[2], usage);
        int z = integer(args[3], usage);
        Location eye = p.getEyeLocation();
        Vector toCentre = new Vector(x + 0.5 - eye.getX(), y + 0.5 - eye.getY(), z + 0.5 - eye.getZ());
        Location at = p.getLocation().clone();
        at.setDirection(toCentre);
        p.teleport(at);
        server.print("[look] " + p.getName() + " faces " + x + " " + y + " " + z);
    }

    private void sneak(String[] args) {
        String usage = "sneak <player> <on|off>";
        need(args, 2, 2, usage);
        Player p = online(args[0], usage);
        if (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off")) {
            throw new Usage(usage);
        }
        // No PlayerToggleSneakEvent is fired, as a server does when a player starts or stops
        // sneaking; listeners only see the new state later.
        p.setSneaking(args[1].equalsIgnoreCase("on"));
        server.print("[sneak] " + p.getName() + " " + (p.isSneaking() ? "sneaks" : "stands"));
    }

    // ----- blocks -----

    /**
     * As a server: the block is set (with the item's name on a container) before BlockPlaceEvent;
     * a cancelled place puts the old block back, otherwise one item is used up.
     */
    private void place(String[] args) {
        String usage = "place <player> <x> <y> <z>";
        need(args, 4, 4, usage);
        Player p = online(args[0], usage);
        Block block = blockAt(args, 1, p.getWorld().getName(), usage);
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (empty(hand) || !hand.getType().isBlock()) {
            throw new Usage(p.getName() + " holds no block; " + usage);
        }
        Material old = block.getType();
        BlockState replaced = block.getState();
        block.setType(hand.getType());
        if (hand.hasItemMeta() && hand.getItemMeta().hasDisplayName()) {
            BlockState state = block.getState();
            if (state instanceof Nameable) {
                ((Nameable) state).setCustomName(hand.getItemMeta().getDisplayName());
            }
        }
        // The block placed against is always the one below, and canBuild is always true; in the
        // game it is the block whose face was clicked.
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), hand, p,
                true, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(old);
            server.print("[place] " + p.getName() + ": cancelled at " + where(block));
            return;
        }
        Material placed = hand.getType();
        if (hand.getAmount() > 1) {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand);
        } else {
            p.getInventory().setItemInMainHand(null);
        }
        server.print("[place] " + p.getName() + ": " + placed + " at " + where(block));
    }

    /** BlockBreakEvent; unless cancelled the block becomes air, dropping itself (unless setDropItems(false)) and its contents. */
    private void breakBlock(String[] args) {
        String usage = "break <player> <x> <y> <z>";
        need(args, 4, 4, usage);
        Player p = online(args[0], usage);
        Block block = blockAt(args, 1, p.getWorld().getName(), usage);
        Material type = block.getType();
        if (type.isAir()) {
            throw new Usage("there is no block at " + where(block) + "; " + usage);
        }
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[break] " + p.getName() + ": cancelled at " + where(block));
            return;
        }
        Location centre = block.getLocation().add(0.5, 0.5, 0.5);
        BlockState state = block.getState();
        List<ItemStack> drops = new ArrayList<>();
        if (state instanceof InventoryHolder) {
            Inventory contents = ((InventoryHolder) state).getInventory();
            if (contents instanceof DoubleChestInventory) {
                // A double chest's half drops its own 27 slots only.
                DoubleChestInventory both = (DoubleChestInventory) contents;
                contents = isOf(both.getLeftSide(), block) ? both.getLeftSide() : both.getRightSide();
            }
            for (ItemStack item : contents.getContents()) {
                if (!empty(item)) {
                    drops.add(item.clone());
                }
            }
            contents.clear();
        }
        // Drops do not depend on the held tool or the game mode: any block that is also an item
        // drops itself, while in the game stone broken by hand, for example, drops nothing.
        if (event.isDropItems() && type.isItem()) {
            ItemStack self = new ItemStack(type);
            if (state instanceof Nameable && ((Nameable) state).getCustomName() != null) {
                ItemMeta meta = self.getItemMeta();
                meta.setDisplayName(((Nameable) state).getCustomName());
                self.setItemMeta(meta);
            }
            drops.add(0, self);
        }
        block.setType(Material.AIR);
        for (ItemStack drop : drops) {
            block.getWorld().dropItemNaturally(centre, drop);
        }
        server.print("[break] " + p.getName() + ": " + type + " at " + where(block)
                + (drops.isEmpty() ? ", no drops" : ", drops " + drops.size() + " stack(s)"));
    }

    private static boolean isOf(Inventory inventory, Block block) {
        InventoryHolder holder = inventory.getHolder();
        return holder instanceof BlockState && ((BlockState) holder).getLocation().equals(block.getLocation());
    }

    /**
     * PlayerInteractEvent with the held item; on a container block, unless cancelled (or the
     * player sneaks with an item in hand), a right click opens the container.
     */
    private void interact(String[] args, boolean right) {
        String usage = (right ? "use" : "hit") + " <player> [<x> <y> <z>]";
        if (args.length != 1 && args.length != 4) {
            throw new Usage(usage);
        }
        Player p = online(args[0], usage);
        Block block = args.length == 4 ? blockAt(args, 1, p.getWorld().getName(), usage) : null;
        if (block != null && block.getType() == Material.AIR) {
            block = null; // nothing to click there: the click goes into the air, as in the game
        }
        ItemStack hand = p.getInventory().getItemInMainHand();
        ItemStack item = empty(hand) ? null : hand;
        Action action;
        if (block == null) {
            action = right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR;
        } else {
            action = right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK;
        }
        // The face is always UP on a block (SELF in the air); a server reports the face that was
        // actually clicked.
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, item, block,
                block == null ? BlockFace.SELF : BlockFace.UP, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        String what = p.getName() + ": " + action + (block == null ? "" : " " + block.getType() + " at " + where(block));
        if (event.isCancelled()) {
            server.print("[" + (right ? "use" : "hit") + "] " + what + " (cancelled)");
            return;
        }
        server.print("[" + (right ? "use" : "hit") + "] " + what);
        if (right && block != null && !(p.isSneaking() && item != null)) {
            BlockState state = block.getState();
            if (state instanceof InventoryHolder) {
                InventoryView view = p.openInventory(((InventoryHolder) state).getInventory());
                server.print("[use] " + p.getName() + " opened " + title(view));
            }
        }
    }

    /**
     * As on a server, the held stack leaves the hand as an item entity at the feet before
     * PlayerDropItemEvent; a cancelled event puts it back in the hand.
     */
    private void toss(String[] args) {
        String usage = "toss <player>";
        need(args, 1, 1, usage);
        Player p = online(args[0], usage);
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (empty(hand)) {
            throw new Usage(p.getName() + " holds nothing; " + usage);
        }
        p.getInventory().setItemInMainHand(null);
        Item item = p.getWorld().dropItem(p.getLocation(), hand);
        PlayerDropItemEvent event = new PlayerDropItemEvent(p, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            p.getInventory().setItemInMainHand(hand);
            server.print("[toss] " + p.getName() + ": " + describe(hand) + " stays in the hand (cancelled)");
        } else {
            server.print("[toss] " + p.getName() + ": " + describe(hand) + " at " + where(p.getLocation().getBlock()));
        }
    }

    private void throwBottle(String[] args) {
        String usage = "throw <player>";
        need(args, 1, 1, usage);
        Player p = online(args[0], usage);
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (empty(hand) || hand.getType() != Material.EXPERIENCE_BOTTLE) {
            throw new Usage(p.getName() + " holds no EXPERIENCE_BOTTLE; " + usage);
        }
        ItemStack one = hand.clone();
        one.setAmount(1);
        if (hand.getAmount() > 1) {
            hand.setAmount(hand.getAmount() - 1);
            p.getInventory().setItemInMainHand(hand);
        } else {
            p.getInventory().setItemInMainHand(null);
        }
        // No ProjectileLaunchEvent comes before the ExpBottleEvent; on a server the bottle is
        // launched first and breaks only where it lands.
        ThrownExpBottle bottle = new ThrownExpBottle(p.getEyeLocation());
        bottle.setItem(one);
        // A vanilla bottle gives 3 to 11 experience.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int exp = 3 + random.nextInt(5) + random.nextInt(5);
        ExpBottleEvent event = new ExpBottleEvent(bottle, exp);
        server.getPluginManager().callEvent(event);
        // Thrown at the feet, the bottle breaks there into an orb of that experience.
        int xp = event.getExperience();
        if (xp > 0) {
            ExperienceOrb orb = p.getWorld().spawn(p.getLocation(), ExperienceOrb.class);
            orb.setExperience(xp);
        }
        server.print("[throw] " + p.getName() + ": experience " + xp);
    }

    private void setblock(String[] args) {
        String usage = "setblock <x> <y> <z> <MATERIAL> [world]";
        need(args, 4, 5, usage);
        Material m = material(args[3], usage);
        if (!m.isBlock()) {
            throw new Usage(m + " is not a block; " + usage);
        }
        Block block = blockAt(args, 0, args.length == 5 ? args[4] : "world", usage);
        block.setType(m);
        server.print("[setblock] " + m + " at " + where(block));
    }

    private void block(String[] args) {
        String usage = "block <x> <y> <z> [world]";
        need(args, 3, 4, usage);
        Block block = blockAt(args, 0, args.length == 4 ? args[3] : "world", usage);
        BlockState state = block.getState();
        StringBuilder sb = new StringBuilder("[block] ").append(where(block)).append(": ").append(block.getType());
        if (state instanceof Nameable && ((Nameable) state).getCustomName() != null) {
            sb.append(" name=\"").append(((Nameable) state).getCustomName()).append('"');
        }
        server.print(sb.toString());
        if (state instanceof InventoryHolder) {
            Inventory inv = ((InventoryHolder) state).getInventory();
            boolean any = false;
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);
                if (!empty(item)) {
                    server.print("[block]   " + i + ": " + describe(item));
                    any = true;
                }
            }
            if (!any) {
                server.print("[block]   (empty, " + inv.getSize() + " slots)");
            }
        }
    }

    private void put(String[] args) {
        String usage = "put <x> <y> <z> <MATERIAL> [amount]";
        need(args, 4, 5, usage);
        Block block = blockAt(args, 0, "world", usage);
        Material m = material(args[3], usage);
        int amount = args.length == 5 ? integer(args[4], usage) : 1;
        if (amount < 1 || !m.isItem() || m.isAir()) {
            throw new Usage(usage);
        }
        BlockState state = block.getState();
        if (!(state instanceof InventoryHolder)) {
            throw new Usage("no container at " + where(block) + "; " + usage);
        }
        Map<Integer, ItemStack> left = ((InventoryHolder) state).getInventory().addItem(new ItemStack(m, amount));
        int leftover = 0;
        for (ItemStack s : left.values()) {
            leftover += s.getAmount();
        }
        server.print("[put] " + (amount - leftover) + " " + m + " into " + block.getType() + " at " + where(block)
                + (leftover > 0 ? " (" + leftover + " did not fit)" : ""));
    }

    private void drop(String[] args) {
        String usage = "drop <x> <y> <z> <MATERIAL> [amount]";
        need(args, 4, 5, usage);
        Block block = blockAt(args, 0, "world", usage);
        Material m = material(args[3], usage);
        int amount = args.length == 5 ? integer(args[4], usage) : 1;
        if (amount < 1 || !m.isItem() || m.isAir()) {
            throw new Usage(usage);
        }
        Item item = block.getWorld().dropItem(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(m, amount));
        server.print("[drop] " + describe(item.getItemStack()) + " at " + where(block));
    }

    private void orb(String[] args) {
        String usage = "orb <x> <y> <z> <xp>";
        need(args, 4, 4, usage);
        Block block = blockAt(args, 0, "world", usage);
        int xp = integer(args[3], usage);
        if (xp < 1) {
            throw new Usage(usage);
        }
        ExperienceOrb orb = block.getWorld().spawn(block.getLocation().add(0.5, 0.5, 0.5), ExperienceOrb.class);
        orb.setExperience(xp);
        server.print("[orb] " + xp + " xp at " + where(block));
    }

    private void entities() {
        boolean any = false;
        for (World w : server.getWorlds()) {
            for (Entity e : w.getEntities()) {
                Location l = e.getLocation();
                String at = " at " + w.getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
                if (e instanceof Item) {
                    server.print("[entities] item " + describe(((Item) e).getItemStack()) + at);
                    any = true;
                } else if (e instanceof ExperienceOrb) {
                    server.print("[entities] orb " + ((ExperienceOrb) e).getExperience() + " xp" + at);
                    any = true;
                }
            }
        }
        if (!any) {
            server.print("[entities] (none)");
        }
    }

    private void chunk(String[] args) {
        String usage = "chunk <x> <z> <load|unload>";
        need(args, 3, 3, usage);
        int x = integer(args[0], usage);
        int z = integer(args[1], usage);
        World w = server.getWorld("world");
        org.bukkit.Chunk chunk = w.getChunkAt(x >> 4, z >> 4);
        switch (args[2].toLowerCase(Locale.ROOT)) {
            case "load":
                chunk.load();
                break;
            case "unload":
                chunk.unload();
                break;
            default:
                throw new Usage(usage);
        }
        server.print("[chunk] " + (x >> 4) + " " + (z >> 4) + (chunk.isLoaded() ? " loaded" : " unloaded"));
    }

    // ----- open inventory views -----

    private static String title(InventoryView view) {
        String t = view.getTitle();
        return t == null ? view.getTopInventory().getType().getDefaultTitle() : t;
    }

    private void view(String[] args) {
        String usage = "view <player>";
        need(args, 1, 1, usage);
        Player p = online(args[0], usage);
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        server.print("[view] " + p.getName() + ": " + title(view) + " (" + top.getType() + ", " + top.getSize() + " slots)");
        printSlots("[view]", top);
    }

    /** InventoryClickEvent at the raw slot of the open view; nothing moves after it. */
    private void click(String[] args) {
        String usage = "click <player> <slot> [left|right|shift|shiftright|key<0-8>]";
        need(args, 2, 3, usage);
        Player p = online(args[0], usage);
        int slot = integer(args[1], usage);
        InventoryView view = p.getOpenInventory();
        if (slot < 0 || slot >= view.countSlots()) {
            throw new Usage("slot " + slot + " is not in the open view (0-" + (view.countSlots() - 1) + "); " + usage);
        }
        ClickType click;
        String kind = args.length == 3 ? args[2].toLowerCase(Locale.ROOT) : "left";
        // key<n>: the hotbar number key n pressed over the slot.
        int key = kind.matches("key[0-8]") ? kind.charAt(3) - '0' : -1;
        switch (key >= 0 ? "key" : kind) {
            case "key": click = ClickType.NUMBER_KEY; break;
            case "left": click = ClickType.LEFT; break;
            case "right": click = ClickType.RIGHT; break;
            case "shift": click = ClickType.SHIFT_LEFT; break;
            case "shiftright": click = ClickType.SHIFT_RIGHT; break;
            default: throw new Usage(usage);
        }
        // The action is chosen from the slot and the click alone; on a server the item on the
        // cursor also decides it, giving actions such as PLACE_ALL or SWAP_WITH_CURSOR that never
        // occur here.
        ItemStack current = view.getItem(slot);
        InventoryAction action;
        if (key >= 0) {
            action = InventoryAction.HOTBAR_SWAP;
        } else if (empty(current)) {
            action = InventoryAction.NOTHING;
        } else if (click.isShiftClick()) {
            action = InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else {
            action = click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        InventoryType.SlotType slotType = view.getSlotType(slot);
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, slot, click, action, key);
        server.getPluginManager().callEvent(event);
        server.print("[click] " + p.getName() + ": " + click + " slot " + slot + " of " + title(view)
                + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void close(String[] args) {
        String usage = "close <player>";
        need(args, 1, 1, usage);
        Player p = online(args[0], usage);
        String was = title(p.getOpenInventory());
        p.closeInventory();
        server.print("[close] " + p.getName() + " closed " + was);
    }

    // ----- what the world shows -----

    private void particles() {
        Map<String, Integer> counts = World.drainParticles();
        if (counts.isEmpty()) {
            server.print("[particles] (none)");
            return;
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            server.print("[particles] " + e.getKey() + " x" + e.getValue());
        }
    }

    private void holograms() {
        List<String> lines = OptionalPlugins.hologramLines();
        if (lines.isEmpty()) {
            server.print("[holograms] (none)");
            return;
        }
        for (String l : lines) {
            server.print("[holograms] " + l);
        }
    }

    private void waitTicks(String[] args) {
        String usage = "wait <ticks>";
        need(args, 1, 1, usage);
        int ticks = integer(args[0], usage);
        if (ticks < 0) {
            throw new Usage(usage);
        }
        waiter.accept(ticks);
    }
}
