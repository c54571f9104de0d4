// Stand-in for Bukkit's org.bukkit.Server (not the real API; one plain class holding the stand-in
// server's state): worlds, players, plug-ins, scheduler, services (a Vault economy), recipes, the
// console, and the output every console line goes through.
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import standin.OfflineProfile;
import standin.StandinEconomy;
import standin.StandinScheduler;
import standin.VanillaHoppers;

public class Server {
    private final File workDir;
    private final String minecraftVersion;
    private final Consumer<String> output;
    private final Object outputLock = new Object();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private int ticks;
    private final Map<UUID, Player> knownPlayers = new ConcurrentHashMap<>();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager;
    private final StandinScheduler scheduler;
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Recipe> recipes = new ArrayList<>();
    private final StandinEconomy economy = new StandinEconomy();
    private volatile Thread primaryThread;

    /**
     * A server in the working folder workDir reporting Minecraft minecraftVersion (e.g. "1.21.4"),
     * printing each output line to output. The calling thread is its main thread.
     */
    public Server(File workDir, String minecraftVersion, Consumer<String> output) {
        this.workDir = workDir.getAbsoluteFile();
        this.minecraftVersion = minecraftVersion;
        this.output = output;
        this.primaryThread = Thread.currentThread();
        this.pluginManager = new PluginManager(this);
        this.scheduler = new StandinScheduler(this);
        // A world's id is kept across restarts (as a server's uid.dat does), so it comes from its name.
        worlds.add(new World("world", World.Environment.NORMAL, worldId("world")));
        worlds.add(new World("world_nether", World.Environment.NETHER, worldId("world_nether")));
        Plugin vault = pluginManager.addStandInPlugin("Vault");
        servicesManager.register(Economy.class, economy, vault, ServicePriority.Normal);
        addVanillaRecipes();
    }

    private static UUID worldId(String name) {
        return UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The id an offline-mode server gives a player name. */
    public static UUID offlinePlayerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void addVanillaRecipes() {
        furnace("iron_ingot", Material.IRON_ORE, Material.IRON_INGOT, 0.7f);
        furnace("iron_ingot_from_raw_iron", Material.RAW_IRON, Material.IRON_INGOT, 0.7f);
        furnace("gold_ingot", Material.GOLD_ORE, Material.GOLD_INGOT, 1.0f);
        furnace("gold_ingot_from_raw_gold", Material.RAW_GOLD, Material.GOLD_INGOT, 1.0f);
        furnace("glass", Material.SAND, Material.GLASS, 0.1f);
        furnace("stone", Material.COBBLESTONE, Material.STONE, 0.1f);
        furnace("cooked_beef", Material.BEEF, Material.COOKED_BEEF, 0.35f);
        blasting("iron_ingot_from_blasting_iron_ore", Material.IRON_ORE, Material.IRON_INGOT, 0.7f);
        blasting("iron_ingot_from_blasting_raw_iron", Material.RAW_IRON, Material.IRON_INGOT, 0.7f);
        blasting("gold_ingot_from_blasting_gold_ore", Material.GOLD_ORE, Material.GOLD_INGOT, 1.0f);
        blasting("gold_ingot_from_blasting_raw_gold", Material.RAW_GOLD, Material.GOLD_INGOT, 1.0f);
        recipes.add(new SmokingRecipe(NamespacedKey.minecraft("cooked_beef_from_smoking"),
                new ItemStack(Material.COOKED_BEEF), Material.BEEF, 0.35f, 100));
    }

    private void furnace(String key, Material source, Material result, float xp) {
        recipes.add(new FurnaceRecipe(NamespacedKey.minecraft(key), new ItemStack(result), source, xp, 200));
    }

    private void blasting(String key, Material source, Material result, float xp) {
        recipes.add(new BlastingRecipe(NamespacedKey.minecraft(key), new ItemStack(result), source, xp, 100));
    }

    // ----- identity and version -----

    public String getName() {
        return "StandinServer";
    }

    public String getVersion() {
        return "git-StandinServer (MC: " + minecraftVersion + ")";
    }

    public String getBukkitVersion() {
        return minecraftVersion + "-R0.1-SNAPSHOT";
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    /** Players get offline-mode ids (see offlinePlayerId). */
    public boolean getOnlineMode() {
        // Fixed to false here; a real server reports its online-mode setting.
        return false;
    }

    /** The working folder: plugins/ lies in it. */
    public File getWorkDir() {
        return workDir;
    }

    // ----- output -----

    /** Every output line goes through here; § colour codes are printed as &. */
    public void print(String line) {
        String text = line == null ? "null" : line.replace('\u00a7', '&');
        synchronized (outputLock) {
            for (String part : text.split("\n", -1)) {
                output.accept(part);
            }
        }
    }

    public void printStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        synchronized (outputLock) {
            for (String part : w.toString().split("\\R")) {
                if (!part.isEmpty()) {
                    output.accept("[trace] " + part.replace('\u00a7', '&'));
                }
            }
        }
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // ----- threads, plug-ins, scheduler, services -----

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    /** The thread that ticks the server and runs console lines. */
    public void setPrimaryThread(Thread thread) {
        this.primaryThread = thread;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** One tick: the scheduler's due tasks (sync ones on this thread), then every 8th the ordinary hoppers. */
    public void tick() {
        scheduler.mainThreadHeartbeat();
        if (++ticks % VanillaHoppers.PERIOD == 0) {
            VanillaHoppers.tick(this);
        }
    }

    /** Stops the scheduler's async threads (after the plug-ins were disabled). */
    public void shutdown() {
        scheduler.shutdown();
    }

    // ----- commands and permissions -----

    /** The commands of the plug-in's plugin.yml, with their description, usage, aliases, permission. */
    public void registerCommands(JavaPlugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> values = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            if (values.get("description") != null) {
                command.setDescription(String.valueOf(values.get("description")));
            }
            if (values.get("usage") != null) {
                command.setUsage(String.valueOf(values.get("usage")));
            }
            Object aliases = values.get("aliases");
            if (aliases instanceof List) {
                List<String> list = new ArrayList<>();
                for (Object a : (List<?>) aliases) {
                    list.add(String.valueOf(a));
                }
                command.setAliases(list);
            } else if (aliases != null) {
                command.setAliases(Collections.singletonList(String.valueOf(aliases)));
            }
            if (values.get("permission") != null) {
                command.setPermission(String.valueOf(values.get("permission")));
            }
            if (values.get("permission-message") != null) {
                command.setPermissionMessage(String.valueOf(values.get("permission-message")));
            }
            synchronized (commands) {
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            }
        }
    }

    /** The plug-in command with that name or alias (or "plugin:name"), else null. */
    public PluginCommand getPluginCommand(String name) {
        String label = name.toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');
        String owner = null;
        if (colon >= 0) {
            owner = label.substring(0, colon);
            label = label.substring(colon + 1);
        }
        synchronized (commands) {
            PluginCommand found = commands.get(label);
            if (found == null) {
                for (PluginCommand c : commands.values()) {
                    if (c.isLabel(label)) {
                        found = c;
                        break;
                    }
                }
            }
            if (found != null && owner != null && !found.getPlugin().getName().equalsIgnoreCase(owner)) {
                return null;
            }
            return found;
        }
    }

    /**
     * What a player holds without any explicit setting: the `default:` plugin.yml gives the node
     * (true, false, op, not op); an undeclared node only ops hold.
     */
    public boolean permissionDefault(String node, boolean op) {
        Permission permission = pluginManager.getPermission(node);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    // ----- worlds -----

    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    public World getWorld(UUID uid) {
        for (World world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    // ----- players -----

    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot here; Bukkit returns a live view that follows joins and quits.
        return Collections.unmodifiableList(new ArrayList<>(onlinePlayers));
    }

    /** The online player with that id, else null. */
    public Player getPlayer(UUID id) {
        for (Player p : onlinePlayers) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The online player with exactly that name (letter case ignored), else null. */
    public Player getPlayerExact(String name) {
        for (Player p : onlinePlayers) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** A player who joined before, online or not, by name; else null. */
    public Player getKnownPlayer(String name) {
        for (Player p : knownPlayers.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** Joins: the player is online (and known from then on). */
    public void addOnlinePlayer(Player player) {
        knownPlayers.put(player.getUniqueId(), player);
        if (!onlinePlayers.contains(player)) {
            onlinePlayers.add(player);
        }
    }

    public void removeOnlinePlayer(Player player) {
        onlinePlayers.remove(player);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player known = knownPlayers.get(id);
        return known != null ? known : new OfflineProfile(id, null);
    }

    /** As an offline-mode server: a name nobody joined with gets the id that name would have. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = getKnownPlayer(name);
        return known != null ? known : new OfflineProfile(offlinePlayerId(name), name);
    }

    // ----- inventories and recipes -----

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got "
                    + size + ")");
        }
        return new Inventory(owner, InventoryType.CHEST, size, title);
    }

    /** As a 1.21 server: a recipe whose key is taken already is refused with an exception. */
    public boolean addRecipe(Recipe recipe) {
        if (recipe == null) {
            return false;
        }
        synchronized (recipes) {
            if (recipe instanceof Keyed && getRecipe(((Keyed) recipe).getKey()) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + ((Keyed) recipe).getKey());
            }
            recipes.add(recipe);
        }
        return true;
    }

    public Recipe getRecipe(NamespacedKey key) {
        synchronized (recipes) {
            for (Recipe r : recipes) {
                if (r instanceof Keyed && ((Keyed) r).getKey().equals(key)) {
                    return r;
                }
            }
        }
        return null;
    }

    public boolean removeRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.removeIf(r -> r instanceof Keyed && ((Keyed) r).getKey().equals(key));
        }
    }

    /** Over a snapshot; remove() takes the recipe off the server. */
    public Iterator<Recipe> recipeIterator() {
        List<Recipe> snapshot;
        synchronized (recipes) {
            snapshot = new ArrayList<>(recipes);
        }
        Iterator<Recipe> it = snapshot.iterator();
        return new Iterator<Recipe>() {
            private Recipe current;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Recipe next() {
                current = it.next();
                return current;
            }

            @Override
            public void remove() {
                if (current == null) {
                    throw new IllegalStateException();
                }
                Recipe removed = current;
                synchronized (recipes) {
                    recipes.removeIf(r -> r == removed);
                }
                current = null;
            }
        };
    }
}
