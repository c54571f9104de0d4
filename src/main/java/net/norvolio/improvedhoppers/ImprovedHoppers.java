/*
 * Runs the plugin's lifecycle. On enable it picks a version adapter from the server's Minecraft
 * version, loads config and messages, requires a Vault economy and builds the data store. It then
 * registers recipes, listeners and the command, loads hopper nodes and starts the repeating tasks,
 * either at once in test environments or after polling until BentoBox is ready. Nodes live in a
 * location-keyed map mirrored by a per-world index that tasks read through snapshots, so both must
 * change together on every add or remove. Saves go through a debounced async task and a lock, and
 * a file watcher picks up edits to config and message files.
 */
package net.norvolio.improvedhoppers;

import com.bgsoftware.superiorskyblock.api.SuperiorSkyblockAPI;
import com.norvolio.improvedhoppers.shade.bstats.bukkit.Metrics;
import com.norvolio.improvedhoppers.shade.bstats.charts.SingleLineChart;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.command.HSCommand;
import net.norvolio.improvedhoppers.gui.ChatPrompt;
import net.norvolio.improvedhoppers.gui.CopyFilterSessions;
import net.norvolio.improvedhoppers.gui.FilterSearchSessions;
import net.norvolio.improvedhoppers.gui.LinkSessions;
import net.norvolio.improvedhoppers.gui.RenameSessions;
import net.norvolio.improvedhoppers.gui.TextPrompt;
import net.norvolio.improvedhoppers.gui.TrustSessions;
import net.norvolio.improvedhoppers.gui.admin.ConfigSectionMenu;
import net.norvolio.improvedhoppers.history.ActionHistory;
import net.norvolio.improvedhoppers.hologram.HologramManager;
import net.norvolio.improvedhoppers.listener.CopyFilterListener;
import net.norvolio.improvedhoppers.listener.CraftingListener;
import net.norvolio.improvedhoppers.listener.ExperienceBottleListener;
import net.norvolio.improvedhoppers.listener.HopperVanillaListener;
import net.norvolio.improvedhoppers.listener.InteractListener;
import net.norvolio.improvedhoppers.listener.LinkSessionListener;
import net.norvolio.improvedhoppers.listener.LuckPermsPermissionListener;
import net.norvolio.improvedhoppers.listener.MenuListener;
import net.norvolio.improvedhoppers.listener.PlaceBreakListener;
import net.norvolio.improvedhoppers.listener.PlayerJoinListener;
import net.norvolio.improvedhoppers.listener.PlayerQuitListener;
import net.norvolio.improvedhoppers.listener.RemoteListener;
import net.norvolio.improvedhoppers.listener.RenamePromptListener;
import net.norvolio.improvedhoppers.listener.RestoreListener;
import net.norvolio.improvedhoppers.listener.SessionCleanupListener;
import net.norvolio.improvedhoppers.listener.ToolProtectionListener;
import net.norvolio.improvedhoppers.listener.TrustPromptListener;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.nms.NmsAdapter;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_10;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_11;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_12;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_13;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_14;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_15;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_16;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_17;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_18;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_19;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_21;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_8;
import net.norvolio.improvedhoppers.nms.NmsAdapter_1_9;
import net.norvolio.improvedhoppers.nms.PluginKey;
import net.norvolio.improvedhoppers.power.PowerManager;
import net.norvolio.improvedhoppers.storage.DataStore;
import net.norvolio.improvedhoppers.storage.H2DataStore;
import net.norvolio.improvedhoppers.storage.MySqlDataStore;
import net.norvolio.improvedhoppers.storage.SqliteDataStore;
import net.norvolio.improvedhoppers.storage.YamlDataStore;
import net.norvolio.improvedhoppers.task.ChunkLoadQueue;
import net.norvolio.improvedhoppers.task.ExperienceTask;
import net.norvolio.improvedhoppers.task.HopperParticleTask;
import net.norvolio.improvedhoppers.task.LinkVisualizer;
import net.norvolio.improvedhoppers.task.SmeltTask;
import net.norvolio.improvedhoppers.task.TransferTask;
import net.norvolio.improvedhoppers.tasks.StatsTracker;
import net.norvolio.improvedhoppers.util.ConfigUpdater;
import net.norvolio.improvedhoppers.util.Econ;
import net.norvolio.improvedhoppers.util.InventoryUtils;
import net.norvolio.improvedhoppers.util.Items;
import net.norvolio.improvedhoppers.util.LocationUtils;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.RestoreSessions;
import net.norvolio.improvedhoppers.util.SmeltRegistry;
import net.norvolio.improvedhoppers.util.Text;
import net.norvolio.improvedhoppers.util.UpdateChecker;
import net.norvolio.improvedhoppers.util.VisualizerSessions;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import world.bentobox.bentobox.BentoBox;
import world.bentobox.bentobox.managers.IslandWorldManager;
import world.bentobox.bentobox.managers.IslandsManager;

/*
 * ImprovedHoppers.java
 *
 * Main entry point for the ImprovedHoppers plugin.  This class manages the
 * lifecycle of the plugin (enable/disable), wires up all event listeners,
 * commands, repeating tasks and caches, and provides high level accessors
 * used throughout the plugin.  It also hosts configuration loading and
 * recipe registration.  See individual classes in the various packages
 * for more focused functionality.
 */
public class ImprovedHoppers extends JavaPlugin {
    /**
     * Assigned first in onEnable and reset to null at the end of onDisable, so get() returns null
     * before enable and after disable.
     */
    private static ImprovedHoppers instance;
    /**
     * The fixed announcement address used by every update message and console notice;
     * updateAnnouncementUrl is reset to it on each successful check.
     */
    private static final String UPDATE_WEBSITE = "https://plugins.example/improvedhoppers";

    // ----- Storage and caches -----
    private DataStore dataStore;
    /**
     * The primary node registry keyed by block location. It is a concurrent map because async
     * saves iterate its values while the main thread adds and removes entries.
     */
    private final Map<LocationKey, HopperNode> nodes = new ConcurrentHashMap<>();
    /**
     * A per-world index of the same nodes, keyed by world UID and holding copy-on-write lists so
     * readers can iterate while entries change. It is derived from nodes and must be updated
     * wherever nodes gains or loses an entry.
     */
    private final Map<UUID, List<HopperNode>> nodesByWorld = new ConcurrentHashMap<>();
    /**
     * The time in milliseconds when cleanupInvalidNodes first saw a key's block stop being a
     * hopper. The entry is removed once the block is a hopper again or the node is culled.
     */
    private final Map<LocationKey, Long> invalidNodeSince = new ConcurrentHashMap<>();

    // ----- Hooks and services -----
    private Economy economy;
    /**
     * Created on a real or test enable, with a single-line chart that reads nodes.size() each time
     * the metrics library samples it.
     */
    private Metrics metrics;

    // ----- Tasks / timers -----
    private TransferTask transferTask;
    private ExperienceTask experienceTask;
    private SmeltTask smeltTask;
    private LinkVisualizer linkVisualizer;
    private HopperParticleTask hopperParticleTask;
    /**
     * Non-null only while general.hopper.transfer.queueChunkLoads is true, so callers of
     * getChunkLoadQueue must handle null.
     */
    private ChunkLoadQueue chunkLoadQueue;
    /**
     * The repeating hologram refresh; it is scheduled only when the hologram manager reports
     * itself enabled.
     */
    private BukkitTask hologramTask;
    /**
     * Null when holograms are off in config, when the DecentHolograms plugin is absent, or when
     * its API hook is unavailable.
     */
    private HologramManager hologramManager;

    // ----- Item tags / NBT -----
    private String fuelChestItemName;
    /**
     * The marker key written as byte 1 on improved hopper items. It is assigned only when the
     * improvedHopper recipe passes validation in registerRecipe, so it stays null if that recipe
     * is disabled or malformed.
     */
    private PluginKey improvedHopperKey;
    /**
     * The key under which unclaimNode stores the node's id string on the hopper item it hands back
     * or drops.
     */
    private PluginKey improvedHopperIdKey;

    // ----- Cross-island integrations -----
    private boolean superiorSkyblock;
    /**
     * True when a plugin of that name was enabled at startup. It gates BentoBox island lookups and
     * the startup wait for the BentoBox API.
     */
    private boolean bentoBox;

    // ----- Fuel / power -----
    private boolean powerEnabled;
    /**
     * Created in onEnable before loadConfigValues, because applyPowerSettings reloads it and uses
     * it to cap each node's power.
     */
    private PowerManager powerManager;

    // ----- Config file watcher -----
    private WatchService configWatchService;
    /**
     * An async loop that blocks on the watch service; closing the service in onDisable ends it.
     */
    private BukkitTask configWatchTask;

    // ----- Messages -----
    private MessageService messageService;

    // ----- Storage save coordination -----
    private final ReentrantLock saveLock = new ReentrantLock();
    /**
     * Guards pendingSaveTask so that at most one debounced save is queued at any time.
     */
    private final Object saveTaskLock = new Object();
    /**
     * The queued debounced save. The task clears this field itself just before it writes.
     */
    private BukkitTask pendingSaveTask;
    /**
     * A repeating async save, present only when storage.save.intervalSeconds is above zero.
     */
    private BukkitTask autoSaveTask;
    /**
     * Set by requestPostLoadSave and consumed by flushPostLoadSave once nodes are loaded, where it
     * becomes a single debounced save.
     */
    private boolean postLoadSaveRequested;

    // ----- Cached config values -----
    private volatile Set<String> disabledWorlds = Collections.emptySet();
    /**
     * Read from general.requireOwnerOnline and exposed through isRequireOwnerOnline. It is
     * volatile because the config watcher can refresh it.
     */
    private volatile boolean requireOwnerOnline;

    private UpdateChecker updateChecker;
    private boolean updateCheckerEnabled = true;
    private boolean updateCheckerNotifyOps = true;

    /**
     * These defaults apply until refreshCachedConfigValues first runs, and they match that
     * method's config fallbacks.
     */
    private int experienceFillRate = 50;
    private int experienceXpPerBottle = 100;
    private volatile int defaultLinkDistance = 64;
    private volatile int maxLinkDistance = 256;
    private volatile int smeltCookTime = 200;
    private volatile int smeltBlastCookTime = 100;
    private volatile int smeltMaxQueue = 64;
    /**
     * Ten minutes expressed in milliseconds (10 × 60 × 1000 = 600000). A node whose block stopped
     * being a hopper is kept this long before cleanupInvalidNodes removes it.
     */
    private volatile long invalidNodeGraceMs = 10 * 60 * 1000L;
    /**
     * The delay before a debounced save runs. The default of 30 ticks is 1.5 seconds at 20 ticks
     * per second, and zero means the save is scheduled without delay.
     */
    private volatile int saveDebounceTicks = 30;
    /**
     * Zero keeps the periodic auto-save off; refreshCachedConfigValues converts configured seconds
     * into this tick count.
     */
    private volatile int autoSaveIntervalTicks = 0;

    /**
     * Holds the result of the last update check. It is written from the checker callback and read
     * when the console notice is printed.
     */
    private volatile boolean updateAvailable;
    private volatile String updateLatestVersion;
    private volatile String updateCurrentVersion;
    private volatile String updateAnnouncementUrl = UPDATE_WEBSITE;
    /**
     * The latest version already printed to the console, so sendUpdateNotice prints each distinct
     * version only once.
     */
    private volatile String announcedUpdateVersion;
    /**
     * Set after the startup banner, so that update results arriving later print their own console
     * notice instead of waiting for the banner.
     */
    private volatile boolean startupBannerPrinted;

    /**
     * Default particle colours. On reload, the transfer and hopper colours fall back to whatever
     * GUI particle colour was configured.
     */
    private volatile RgbColor guiParticlesColor = new RgbColor(25, 170, 255);
    private volatile RgbColor guiParticlesMissingColor = new RgbColor(255, 40, 40);
    private volatile RgbColor guiTransferParticlesColor = new RgbColor(25, 170, 255);
    private volatile RgbColor hopperParticleColor = new RgbColor(25, 170, 255);

    // ----- Server/BentoBox readiness -----
    private boolean serverReady = false;
    /**
     * Starts as false and is set to true right away when BentoBox is not installed; otherwise the
     * startup poll sets it once the BentoBox API appears.
     */
    private boolean bentoReady = false;

    /**
     * Chosen by initAdapter from the server version and used for item keys, byte and string tags,
     * and recipe construction.
     */
    private NmsAdapter nmsAdapter;

    /**
     * Check whether the given world is part of the BentoBox game mode.
     */
    @SuppressWarnings("unused")
    private boolean isBentoWorld(World w) {
        if (!bentoBox || w == null) return false;
        BentoBox bb = BentoBox.getInstance();
        // Each link in the chain is null-checked, so a partly started BentoBox yields false
        // instead of an exception.
        return bb != null && bb.getIWM() != null && bb.getIWM().inWorld(w);
    }

    /**
     * Determine if the BentoBox API is ready to use.  Always true when BentoBox
     * is not hooked; otherwise the island world manager must be available.
     */
    private boolean isBentoApiReady() {
        if (!bentoBox) return true;
        BentoBox bb = BentoBox.getInstance();
        // A null BentoBox instance or world manager means BentoBox has not finished enabling; the
        // startup poll keeps retrying until both exist.
        if (bb == null) return false;
        IslandWorldManager iwm = bb.getIWM();
        return iwm != null;
    }

    // Grace period flag to prevent premature culling immediately after startup
    private boolean startupGrace = true;

    /**
     * Detects a MockBukkit test server by a case-insensitive match on either the server name or
     * the server implementation's class name.
     */
    private boolean isMockEnv() {
        String name = Bukkit.getServer().getName();
        String cls = Bukkit.getServer().getClass().getName().toLowerCase(Locale.ROOT);
        return (name != null && name.toLowerCase(Locale.ROOT).contains("mockbukkit"))
                || cls.contains("mockbukkit");
    }

    /**
     * Immediate loading skips the delayed BentoBox polling path in onEnable. It is forced either
     * by the startup.immediateLoadForTests flag or by a detected mock server.
     */
    private boolean forceImmediateLoadForTests() {
        return getConfig().getBoolean("startup.immediateLoadForTests", false)
                || isMockEnv();
    }

    /**
     * Maps the detected 1.x minor version to an adapter. Minors 8 through 19 each get their own
     * class, and anything higher, such as 20 or 21, falls to the 1.21 adapter. It returns false,
     * which makes onEnable disable the plugin, when the version can't be parsed or is below 1.8.
     */
    private boolean initAdapter() {
        String detectedVersion = resolveMinecraftVersion();
        int minor = parseMinorVersion(detectedVersion);
        if (minor < 0) {
            getLogger().severe("Unable to determine server version from '"
                    + detectedVersion + "'.");
            return false;
        }
        if (minor < 8) {
            getLogger().severe("Unsupported Minecraft version '"
                    + detectedVersion + "'. ImprovedHoppers requires 1.8 or newer.");
            return false;
        }
        // For a version string of "1.16.5-R0.1-SNAPSHOT", parseMinorVersion yields 16, so this
        // chain picks the 1.16 adapter.
        if (minor == 8) nmsAdapter = new NmsAdapter_1_8();
        else if (minor == 9) nmsAdapter = new NmsAdapter_1_9();
        else if (minor == 10) nmsAdapter = new NmsAdapter_1_10();
        else if (minor == 11) nmsAdapter = new NmsAdapter_1_11();
        else if (minor == 12) nmsAdapter = new NmsAdapter_1_12();
        else if (minor == 13) nmsAdapter = new NmsAdapter_1_13();
        else if (minor == 14) nmsAdapter = new NmsAdapter_1_14();
        else if (minor == 15) nmsAdapter = new NmsAdapter_1_15();
        else if (minor == 16) nmsAdapter = new NmsAdapter_1_16();
        else if (minor == 17) nmsAdapter = new NmsAdapter_1_17();
        else if (minor == 18) nmsAdapter = new NmsAdapter_1_18();
        else if (minor == 19) nmsAdapter = new NmsAdapter_1_19();
        else nmsAdapter = new NmsAdapter_1_21();
        getLogger().info("Detected Minecraft " + detectedVersion
                + "; using adapter " + nmsAdapter.describe() + ".");
        return true;
    }

    /**
     * Tries Bukkit.getMinecraftVersion first; on builds where that method doesn't exist the call
     * throws NoSuchMethodError, which is ignored. It then falls back to the Bukkit version string
     * and then the server version string, and returns "unknown" when all of them are blank.
     */
    private String resolveMinecraftVersion() {
        String version = null;
        try {
            version = Bukkit.getMinecraftVersion();
        } catch (NoSuchMethodError ignored) {
        }
        if (version == null || version.trim().isEmpty()) {
            version = Bukkit.getBukkitVersion();
        }
        if ((version == null || version.trim().isEmpty()) && Bukkit.getServer() != null) {
            version = Bukkit.getServer().getVersion();
        }
        return (version == null || version.trim().isEmpty()) ? "unknown" : version;
    }

    /**
     * Takes the first digits-dot-digits pair in the string and accepts only major version 1. For
     * example, "1.20.4-R0.1" gives 20, "2.0" gives -1, and "unknown" has no pair and gives -1. The
     * NumberFormatException branch covers digit runs too long to fit in an int.
     */
    private int parseMinorVersion(String version) {
        if (version == null || version.trim().isEmpty()) return -1;
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(version);
        if (!matcher.find()) return -1;
        try {
            int major = Integer.parseInt(matcher.group(1));
            int minor = Integer.parseInt(matcher.group(2));
            return (major == 1) ? minor : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public static ImprovedHoppers get() {
        return instance;
    }

    public NmsAdapter getNmsAdapter() {
        return nmsAdapter;
    }

    /**
     * Rejects blank names up front. Before an adapter exists it falls back to PluginKey.of instead
     * of the adapter's key factory.
     */
    public PluginKey namespacedKey(String key) {
        if (key == null || key.trim().isEmpty())
            throw new IllegalArgumentException("Key cannot be null or blank");
        return (nmsAdapter != null) ? nmsAdapter.createKey(this, key) : PluginKey.of(this, key);
    }

    /**
     * Print a startup banner/summary to the console.  When test mode is active
     * the simplified banner is used.
     */
    private void printStartupBanner(long loadTime, int nodeCount, boolean testMode) {
        CommandSender console = Bukkit.getConsoleSender();
        // With no console sender, the banner is still marked as printed, so later update results
        // are not held back waiting for it.
        if (console == null) {
            startupBannerPrinted = true;
            return;
        }
        console.sendMessage(" ");
        if (testMode) {
            // Test mode prints only the version, node count and load time; the full banner adds an
            // ASCII-art title before the same summary lines.
            console.sendMessage("§e      ImprovedHoppers §7(test mode) §7| v" + getDescription().getVersion());
            console.sendMessage("§e      Loaded nodes: §b" + nodeCount);
            console.sendMessage("§e      Loaded in §b" + loadTime + "ms§e");
        } else {
            console.sendMessage("§6  _____                                        _ _    _                     ");
            console.sendMessage("§6 |_   _|                                      | | |  | |                    ");
            console.sendMessage("§6   | |  _ __ ___  _ __  _ __ _____   _____  __| | |__| | ___  _ __ _ __   ___ _ __ ___ ");
            console.sendMessage("§6   | | | '_ ` _ \\| '_ \\| '__/ _ \\ \\ / / _ \\/ _` |  __  |/ _ \\| '_ \\| '_ \\ / _ \\ '__/ __|");
            console.sendMessage("§6  _| |_| | | | | | |_) | | | (_) \\ V /  __/ (_| | |  | | (_) | |_ | |_) |  __/ |  \\__ \\");
            console.sendMessage("§6 |_____|_| |_| |_| .__/|_|  \\___/ \\_/ \\___|\\__,_|_|  |_|\\___/| .__/| .__/ \\___|_|  |___/");
            console.sendMessage("§6                 | |                                         | |  | |                   ");
            console.sendMessage("§6                 |_|                                         |_|  |_|                  ");
            console.sendMessage(" ");
            console.sendMessage("§e      ImprovedHoppers §fby §aAlex Rivera §7| v" + getDescription().getVersion());
            console.sendMessage("§e      Loaded nodes: §b" + nodeCount);
            console.sendMessage("§e      Loaded in §b" + loadTime + "ms§e");
        }
        // This must be set before sendUpdateNotice. An update result that arrived before the
        // banner is printed here, and any later result is printed by maybeAnnounceUpdateToConsole.
        startupBannerPrinted = true;
        sendUpdateNotice(console);
    }

    /**
     * Startup order matters: the adapter must exist before keys and recipes use it, the power
     * manager before config values are applied, the economy before anything is wired, and the data
     * store before nodes are loaded. A missing adapter or missing economy disables the plugin and
     * returns early.
     */
    @Override
    public void onEnable() {
        long start = System.currentTimeMillis();
        // Set first so that listeners and tasks constructed below can reach the plugin through
        // get().
        instance = this;

        if (!initAdapter()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        saveDefaultConfig();
        messageService = new MessageService(this);
        messageService.reload();
        powerManager = new PowerManager(this);
        // Runs after the power manager exists, because loadConfigValues ends by applying power
        // settings to it.
        loadConfigValues();
        // A non-manual check with no sender; its outcome goes only to the log, to online admins
        // and to the console notice.
        runUpdateCheck(null, false);

        superiorSkyblock = getServer().getPluginManager().isPluginEnabled("SuperiorSkyblock2");
        if (superiorSkyblock) {
            getLogger().info("Hooked into SuperiorSkyblock2");
        }
        bentoBox = getServer().getPluginManager().isPluginEnabled("BentoBox");
        if (bentoBox) {
            getLogger().info("Hooked into BentoBox");
        } else {
            // If BentoBox is not present we can mark it as ready immediately.
            bentoReady = true;
        }

        // A Vault economy provider is mandatory. Without one the plugin disables itself before
        // registering recipes, listeners or commands.
        if (!setupEconomy()) {
            getLogger().severe("Vault economy provider not found. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Configure data store according to storage.type.
        reloadDataStore();

        // Recipes are registered before listeners, so the improved hopper keys assigned during
        // registration are already set when events start arriving.
        registerRecipes();
        Bukkit.getPluginManager().registerEvents(new InteractListener(this), this);
        Bukkit.getPluginManager().registerEvents(new CraftingListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlaceBreakListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(), this);
        Bukkit.getPluginManager().registerEvents(new LinkSessionListener(), this);
        Bukkit.getPluginManager().registerEvents(new CopyFilterListener(), this);
        Bukkit.getPluginManager().registerEvents(new TrustPromptListener(), this);
        Bukkit.getPluginManager().registerEvents(new RenamePromptListener(), this);
        Bukkit.getPluginManager().registerEvents(new TextPrompt(), this);
        Bukkit.getPluginManager().registerEvents(new ChatPrompt(), this);
        Bukkit.getPluginManager().registerEvents(new HopperVanillaListener(this), this);
        Bukkit.getPluginManager().registerEvents(new RemoteListener(this), this);
        Bukkit.getPluginManager().registerEvents(new RestoreListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerQuitListener(), this);
        Bukkit.getPluginManager().registerEvents(new ToolProtectionListener(), this);
        Bukkit.getPluginManager().registerEvents(new SessionCleanupListener(), this);
        Bukkit.getPluginManager().registerEvents(new ExperienceBottleListener(), this);

        // LuckPerms is optional, and its listener is only constructed when a plugin with that name
        // is loaded.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            LuckPerms lp = LuckPermsProvider.get();
            new LuckPermsPermissionListener(this, lp);
        }

        HSCommand cmd = new HSCommand(this);
        // requireNonNull fails fast if the command is missing from the plugin descriptor.
        Objects.requireNonNull(getCommand("ImprovedHoppers"))
                .setExecutor(cmd);
        Objects.requireNonNull(getCommand("ImprovedHoppers"))
                .setTabCompleter(cmd);

        startConfigWatcher();

        metrics = new Metrics(this, 27210);
        metrics.addCustomChart(new SingleLineChart("nodes", () -> nodes.size()));

        // Test environments load synchronously and return before reaching the delayed real-server
        // path below.
        boolean immediate = forceImmediateLoadForTests();
        // general.nodeCheckTicks sets how often invalid nodes are checked, with a floor of 1 tick.
        // The default of 1200 ticks is one minute at 20 ticks per second.
        int cleanupPeriod = Math.max(1, getConfig().getInt("general.nodeCheckTicks", 1200));
        if (immediate) {
            // In test environments load nodes immediately instead of waiting
            // for the BentoBox API.
            nodes.clear();
            nodesByWorld.clear();
            invalidNodeSince.clear();
            nodes.putAll(dataStore.loadAll());
            // The world index is derived from the freshly filled map and must be rebuilt before
            // any task reads a snapshot.
            rebuildNodesByWorld();
            // A save requested during loading is issued only now, after the map is full, so it
            // writes the loaded nodes and not an empty map.
            flushPostLoadSave();
            // Holograms need both the config flag and the DecentHolograms plugin. A manager that
            // reports itself disabled is discarded so getHologramManager returns null.
            if (getConfig().getBoolean("holograms.enabled", true)
                    && Bukkit.getPluginManager().getPlugin("DecentHolograms") != null) {
                if (HologramManager.isHookAvailable()) {
                    hologramManager = new HologramManager(this);
                    if (hologramManager.isEnabled()) {
                        nodes.values().forEach(hologramManager::create);
                        startHologramTask();
                    } else {
                        hologramManager = null;
                        getLogger().warning("DecentHolograms API is unavailable; holograms disabled.");
                    }
                } else {
                    getLogger().warning("DecentHolograms API is unavailable; holograms disabled.");
                }
            }
            // Start repeating tasks
            if (getConfig().getBoolean("general.hopper.smelt.enabled", true)) {
                SmeltRegistry.get().reload();
                startSmeltTask();
            }
            startTransferTask();
            startExperienceTask();
            startVisualizerTask();
            // When chunk-load queueing is off, any leftover queue is stopped and dropped so that
            // getChunkLoadQueue returns null.
            if (getConfig().getBoolean("general.hopper.transfer.queueChunkLoads", true)) {
                startChunkLoadQueue();
            } else if (chunkLoadQueue != null) {
                chunkLoadQueue.cancel();
                chunkLoadQueue = null;
            }
            startHopperParticleTask();
            startAutoSaveTask();
            // Periodic cleanup; the grace flag is lifted one tick later
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                if (!startupGrace) {
                    cleanupInvalidNodes();
                }
            }, cleanupPeriod, cleanupPeriod);
            Bukkit.getScheduler().runTaskLater(this, () -> startupGrace = false, 1L);
            long end = System.currentTimeMillis();
            long loadTime = (end - start);
            printStartupBanner(loadTime, nodes.size(), true);
            getLogger().info("Improved Hoppers enabled (tests). Loaded nodes: " + nodes.size());
            return;
        }

        // On a real server start after a short delay, then poll until BentoBox
        // (if present) is ready before loading nodes and wiring up tasks.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (bentoBox && !isBentoApiReady()) {
                getLogger().info("[IH] Waiting for BentoBox API to become ready...");
            }
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Wait for BentoBox if required
                    if (!isBentoApiReady()) return;
                    if (bentoBox && !bentoReady) {
                        getLogger().info("[IH] BentoBox API detected; continuing startup.");
                    }
                    bentoReady = true;
                    // Load nodes
                    nodes.clear();
                    nodesByWorld.clear();
                    invalidNodeSince.clear();
                    nodes.putAll(dataStore.loadAll());
                    rebuildNodesByWorld();
                    flushPostLoadSave();
                    if (getConfig().getBoolean("holograms.enabled", true)
                            && Bukkit.getPluginManager().getPlugin("DecentHolograms") != null) {
                        if (HologramManager.isHookAvailable()) {
                            hologramManager = new HologramManager(ImprovedHoppers.this);
                            if (hologramManager.isEnabled()) {
                                nodes.values().forEach(hologramManager::create);
                                startHologramTask();
                            } else {
                                hologramManager = null;
                                getLogger().warning("DecentHolograms API is unavailable; holograms disabled.");
                            }
                        } else {
                            getLogger().warning("DecentHolograms API is unavailable; holograms disabled.");
                        }
                    } else if (getConfig().getBoolean("holograms.enabled", true)) {
                        getLogger().warning("holograms.enabled is true but DecentHolograms plugin not found.");
                    }
                    // Start background tasks
                    if (getConfig().getBoolean("general.hopper.smelt.enabled", true)) {
                        SmeltRegistry.get().reload();
                        startSmeltTask();
                    }
                    startTransferTask();
                    startExperienceTask();
                    startVisualizerTask();
                    if (getConfig().getBoolean("general.hopper.transfer.queueChunkLoads", true)) {
                        startChunkLoadQueue();
                    } else if (chunkLoadQueue != null) {
                        chunkLoadQueue.cancel();
                        chunkLoadQueue = null;
                    }
                    startHopperParticleTask();
                    startAutoSaveTask();
                    // Unlike the test path, the grace flag is dropped here and a first cleanup
                    // runs right after loading, before the periodic timer starts.
                    startupGrace = false;
                    cleanupInvalidNodes();
                    Bukkit.getScheduler().runTaskTimer(ImprovedHoppers.this,
                            ImprovedHoppers.this::cleanupInvalidNodes,
                            cleanupPeriod, cleanupPeriod);
                    getLogger().info("[IH] Startup grace ended; cleanup enabled.");
                    long end = System.currentTimeMillis();
                    // The load time includes the 20-tick delay and every polling round, since
                    // start was taken at the top of onEnable.
                    long loadTime = (end - start);
                    printStartupBanner(loadTime, nodes.size(), false);
                    // Stops the polling runnable so the load and task startup above never repeat.
                    cancel();
                }
            }.runTaskTimer(this, 10L, 10L);
        }, 20L);
    }

    /**
     * Shutdown stops the watcher and every task first so none of them touches the maps, removes
     * holograms, and clears all per-player sessions and prompts. It then cancels any queued save
     * and writes the nodes synchronously before the maps are cleared.
     */
    @Override
    public void onDisable() {
        // Stop watchers
        if (configWatchTask != null) configWatchTask.cancel();
        if (configWatchService != null) {
            // Closing the service makes the blocked take() throw ClosedWatchServiceException,
            // which ends the watcher loop.
            try { configWatchService.close(); } catch (IOException ignored) {}
        }
        // Cancel repeating tasks
        if (transferTask != null) transferTask.cancel();
        if (experienceTask != null) experienceTask.cancel();
        if (smeltTask != null) smeltTask.cancel();
        if (linkVisualizer != null) linkVisualizer.cancel();
        if (hopperParticleTask != null) hopperParticleTask.cancel();
        if (chunkLoadQueue != null) {
            chunkLoadQueue.cancel();
            // The queue is emptied as well as cancelled, so no pending chunk loads are carried
            // past disable.
            chunkLoadQueue.clear();
            chunkLoadQueue = null;
        }
        if (hologramTask != null) hologramTask.cancel();
        if (autoSaveTask != null) autoSaveTask.cancel();
        // Remove holograms
        if (hologramManager != null) {
            if (hologramManager.isEnabled()) {
                // Holograms are removed only when the manager is enabled, because a disabled
                // manager has no hook to remove them through.
                nodes.values().forEach(hologramManager::remove);
            }
            hologramManager = null;
        }
        // Clean up any link sessions
        for (UUID uuid : LinkSessions.getWandPlayers()) {
            LinkSessions.disableWand(uuid);
        }
        for (UUID uuid : LinkSessions.getSessionPlayers()) {
            LinkSessions.clear(uuid);
        }
        ChatPrompt.clearAll();
        TextPrompt.clearAll();
        TrustSessions.clearAll();
        RenameSessions.clearAll();
        CopyFilterSessions.clearAll();
        FilterSearchSessions.clearAll();
        VisualizerSessions.clearAll();
        RestoreSessions.clearAll();
        ConfigSectionMenu.PROMPTS.clear();
        ActionHistory.clearAll();
        StatsTracker.get().clear();
        // Persist nodes
        cancelPendingSaveTask();
        saveNodes();
        // Counted before the maps are emptied on the next lines.
        int savedCount = nodes.size();
        nodes.clear();
        nodesByWorld.clear();
        invalidNodeSince.clear();
        getLogger().info("Improved Hoppers disabled. Saved nodes: " + savedCount);
        instance = null;
    }

    // ----- Reload and startup helpers -----
    /**
     * Fully reload the plugin configuration and reinitialise background tasks.
     */
    public void reloadAll() {
        // Persist current nodes before reloading
        cancelPendingSaveTask();
        // Nodes are saved through the current data store before reloadDataStore may swap in a
        // different storage type.
        saveNodes();
        // Reload config file
        reloadConfig();
        if (messageService != null) {
            messageService.reload();
        }
        loadConfigValues();
        runUpdateCheck(null, false);
        // Only the backing store object changes here; the in-memory nodes are kept and not
        // reloaded from the new store.
        reloadDataStore();
        // Reload smelt registry if enabled
        if (getConfig().getBoolean("general.hopper.smelt.enabled", true)) {
            SmeltRegistry.get().reload();
        }
        // Cancel existing tasks
        if (transferTask != null) transferTask.cancel();
        if (experienceTask != null) experienceTask.cancel();
        if (smeltTask != null) smeltTask.cancel();
        if (linkVisualizer != null) linkVisualizer.cancel();
        if (hopperParticleTask != null) hopperParticleTask.cancel();
        if (chunkLoadQueue != null) {
            chunkLoadQueue.cancel();
            chunkLoadQueue = null;
        }
        if (hologramTask != null) hologramTask.cancel();
        if (autoSaveTask != null) autoSaveTask.cancel();
        // Remove existing holograms
        if (hologramManager != null) {
            if (hologramManager.isEnabled()) {
                nodes.values().forEach(hologramManager::remove);
            }
            hologramManager = null;
        }
        // Restart tasks
        startTransferTask();
        startExperienceTask();
        if (getConfig().getBoolean("general.hopper.smelt.enabled", true)) {
            startSmeltTask();
        }
        startVisualizerTask();
        if (getConfig().getBoolean("general.hopper.transfer.queueChunkLoads", true)) {
            startChunkLoadQueue();
        } else if (chunkLoadQueue != null) {
            chunkLoadQueue.cancel();
            chunkLoadQueue = null;
        }
        startHopperParticleTask();
        startAutoSaveTask();
        // Restart hologram task if necessary
        if (getConfig().getBoolean("holograms.enabled", true)
                && Bukkit.getPluginManager().getPlugin("DecentHolograms") != null) {
            if (HologramManager.isHookAvailable()) {
                hologramManager = new HologramManager(this);
                if (hologramManager.isEnabled()) {
                    nodes.values().forEach(hologramManager::create);
                    startHologramTask();
                } else {
                    hologramManager = null;
                    getLogger().warning("DecentHolograms API is unavailable; holograms disabled.");
                }
            } else {
                getLogger().warning("DecentHolograms API is unavailable; holograms disabled.");
            }
        } else if (getConfig().getBoolean("holograms.enabled", true)) {
            getLogger().warning("holograms.enabled is true but DecentHolograms plugin not found.");
        }
    }

    /**
     * Picks the store by storage.type, compared case-insensitively. Any unknown name falls back to
     * YAML with a warning, and a missing key also means YAML.
     */
    private void reloadDataStore() {
        String type = getConfig().getString("storage.type", "yaml");
        if ("yaml".equalsIgnoreCase(type)) {
            dataStore = new YamlDataStore(this);
        } else if ("sqlite".equalsIgnoreCase(type)) {
            dataStore = new SqliteDataStore(this);
        } else if ("h2".equalsIgnoreCase(type)) {
            dataStore = new H2DataStore(this);
        } else if ("mysql".equalsIgnoreCase(type)) {
            dataStore = new MySqlDataStore(this);
        } else {
            getLogger().warning("Unknown storage type '" + type + "'; defaulting to YAML storage.");
            dataStore = new YamlDataStore(this);
        }
    }

    /**
     * Records that a save is wanted once nodes are loaded; flushPostLoadSave turns the flag into a
     * single debounced save.
     */
    public void requestPostLoadSave() {
        postLoadSaveRequested = true;
    }

    /**
     * The flag is cleared before saving, so one request yields one save.
     */
    private void flushPostLoadSave() {
        if (postLoadSaveRequested) {
            postLoadSaveRequested = false;
            saveNodesAsync();
        }
    }

    /**
     * Start the item transfer task according to the configured interval.
     */
    private void startTransferTask() {
        // Transfer settings are loaded before the interval is read, and an interval below 1 is
        // raised to 1 tick. A non-null transferTask is also what refreshCachedConfigValues takes
        // as proof that nodes are loaded.
        transferTask = new TransferTask(this);
        transferTask.reloadTransferSettings();
        int period = Math.max(1, transferTask.getIntervalTicks());
        transferTask.runTaskTimer(this, period, period);
    }

    /**
     * (Re)start the experience task, fed with per-world node snapshots.
     */
    private void startExperienceTask() {
        // Any previous instance is cancelled first so that two experience timers never run
        // together. The task gets a method reference, so each call pulls a fresh per-world
        // snapshot instead of the live lists.
        if (experienceTask != null) {
            experienceTask.cancel();
        }
        experienceTask = new ExperienceTask(this, this::getNodesByWorldSnapshot);
        experienceTask.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Does nothing when smelting is disabled in config.
     */
    private void startSmeltTask() {
        if (!getConfig().getBoolean("general.hopper.smelt.enabled", true)) return;
        smeltTask = new SmeltTask(this);
        smeltTask.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Start the link visualizer task.
     */
    private void startVisualizerTask() {
        linkVisualizer = new LinkVisualizer(this);
        linkVisualizer.runTaskTimer(this, 10L, 10L);
    }

    private void startChunkLoadQueue() {
        chunkLoadQueue = new ChunkLoadQueue(this);
        chunkLoadQueue.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Start the hopper particle task if enabled.
     */
    private void startHopperParticleTask() {
        if (!getConfig().getBoolean("hopperParticle.enabled", true)) return;
        hopperParticleTask = new HopperParticleTask(this);
        // Runs every tick, starting immediately, and only when hopperParticle.enabled is true.
        hopperParticleTask.runTaskTimer(this, 0L, 1L);
    }

    /**
     * Start the periodic hologram update task for all nodes.
     */
    private void startHologramTask() {
        // Updates every node's hologram each period, which has a floor of 1 tick and a default of
        // 100. The manager is read into a local once per run, so a reload that nulls the field
        // cannot cause a dereference mid-loop.
        int period = Math.max(1, getConfig().getInt("holograms.updateTicks", 100));
        hologramTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            HologramManager manager = hologramManager;
            if (manager == null || !manager.isEnabled()) {
                return;
            }
            for (HopperNode node : nodes.values()) {
                manager.update(node);
            }
        }, period, period);
    }

    /**
     * Always cancels the old timer first, so repeated calls never stack timers. saveNodes runs off
     * the main thread and takes the save lock, so it cannot overlap another save. For example,
     * intervalSeconds 300 gives 6000 ticks between saves.
     */
    private void startAutoSaveTask() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
        int intervalTicks = autoSaveIntervalTicks;
        if (intervalTicks <= 0) return;
        autoSaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                this::saveNodes, intervalTicks, intervalTicks);
    }

    /**
     * Watches the data folder for modifications, and only config.yml and messages.yml changes act.
     * The blocking loop runs on an async thread, but every reload is handed back to the main
     * thread with runTask. A config change refreshes cached values and power caps, but unlike
     * reloadAll it does not restart tasks, holograms or the data store.
     */
    private void startConfigWatcher() {
        Path dir = getDataFolder().toPath();
        try {
            configWatchService = FileSystems.getDefault().newWatchService();
            dir.register(configWatchService, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            getLogger().warning("Failed to watch config.yml: " + e.getMessage());
            return;
        }
        configWatchTask = Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            WatchKey key;
            try {
                // take() blocks until a key is signalled, so the loop ends through a failed reset,
                // an interrupt, or the service being closed.
                while ((key = configWatchService.take()) != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        Path changed = (Path) event.context();
                        // The event context is a path relative to the watched folder, so only its
                        // file name is compared.
                        String fileName = changed.getFileName().toString();
                        if (fileName.equals("config.yml")) {
                            Bukkit.getScheduler().runTask(this, () -> {
                                reloadConfig();
                                refreshCachedConfigValues();
                                applyPowerSettings();
                            });
                            continue;
                        }
                        if (fileName.equals("messages.yml")) {
                            Bukkit.getScheduler().runTask(this, () -> {
                                if (messageService != null) {
                                    messageService.reload();
                                }
                            });
                        }
                    }
                    // A key must be reset to receive further events; false means the folder can no
                    // longer be watched.
                    if (!key.reset()) {
                        break;
                    }
                }
            } catch (InterruptedException | ClosedWatchServiceException ignored) {
            }
        });
    }

    /**
     * Coalesces save requests. While one save is queued, later calls return at once, and the
     * queued task writes the whole map so it includes their changes. With no server, or when
     * scheduling throws IllegalStateException or yields no task, the save runs synchronously on
     * the caller's thread.
     */
    public void saveNodesAsync() {
        if (Bukkit.getServer() == null) {
            saveNodes();
            return;
        }
        int delayTicks = saveDebounceTicks;
        boolean scheduled = false;
        synchronized (saveTaskLock) {
            if (pendingSaveTask != null) return;
            try {
                if (delayTicks <= 0) {
                    pendingSaveTask = Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        // The task clears pendingSaveTask before saving, so a request arriving
                        // during the write queues a fresh save instead of being absorbed.
                        synchronized (saveTaskLock) {
                            pendingSaveTask = null;
                        }
                        saveNodes();
                    });
                } else {
                    pendingSaveTask = Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> {
                        synchronized (saveTaskLock) {
                            pendingSaveTask = null;
                        }
                        saveNodes();
                    }, delayTicks);
                }
                // A null task is turned into the same IllegalStateException path so that it falls
                // back to a direct save.
                if (pendingSaveTask == null) {
                    throw new IllegalStateException("Save task scheduling failed.");
                }
                scheduled = true;
            } catch (IllegalStateException ex) {
                pendingSaveTask = null;
            }
        }
        // The fallback save runs outside the synchronized block, so a slow write does not hold
        // saveTaskLock.
        if (!scheduled) {
            saveNodes();
        }
    }

    /**
     * Serialises every write through saveLock, since debounced saves and the auto-save run async
     * while reload and disable save on the main thread. The store is read into a local once, so a
     * reloadDataStore swap cannot change it in the middle of a save.
     */
    private void saveNodes() {
        saveLock.lock();
        try {
            DataStore store = dataStore;
            if (store == null) {
                getLogger().fine("Skipping node persistence; data store unavailable.");
                return;
            }
            store.saveAll(nodes.values());
        } finally {
            saveLock.unlock();
        }
    }

    /**
     * Cancelling also clears the field, so the next saveNodesAsync call can queue a new save.
     */
    private void cancelPendingSaveTask() {
        synchronized (saveTaskLock) {
            if (pendingSaveTask != null) {
                pendingSaveTask.cancel();
                pendingSaveTask = null;
            }
        }
    }

    // ----- Node data storage -----
    public Map<LocationKey, HopperNode> getNodes() {
        // Returns the live map, not a copy. Code that adds or removes entries must also call
        // addNodeToWorldIndex or removeNodeFromWorldIndex to keep the index in step.
        return nodes;
    }

    /**
     * Copies each world's list into an unmodifiable list inside an unmodifiable map, so callers
     * can iterate freely while nodes are added or removed.
     */
    public Map<UUID, List<HopperNode>> getNodesByWorldSnapshot() {
        Map<UUID, List<HopperNode>> snapshot = new HashMap<>();
        nodesByWorld.forEach((worldId, list) -> snapshot.put(worldId,
                Collections.unmodifiableList(new ArrayList<>(list))));
        return Collections.unmodifiableMap(snapshot);
    }

    /**
     * A null world id, or a world with no nodes, yields an empty list; otherwise an unmodifiable
     * copy is returned.
     */
    public List<HopperNode> getNodesByWorldSnapshot(UUID worldId) {
        if (worldId == null) return Collections.emptyList();
        List<HopperNode> list = nodesByWorld.get(worldId);
        if (list == null || list.isEmpty()) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * Nodes without a location or a loaded world are not indexed. computeIfAbsent creates each
     * world's list atomically, and addIfAbsent prevents a node from being listed twice when it is
     * indexed again.
     */
    public void addNodeToWorldIndex(HopperNode node) {
        UUID worldId = resolveWorldId(node);
        if (worldId == null) return;
        List<HopperNode> list = nodesByWorld.computeIfAbsent(worldId, ignored -> new CopyOnWriteArrayList<>());
        if (list instanceof CopyOnWriteArrayList) {
            CopyOnWriteArrayList<HopperNode> cowList = (CopyOnWriteArrayList<HopperNode>) list;
            cowList.addIfAbsent(node);
        } else if (!list.contains(node)) {
            list.add(node);
        }
    }

    /**
     * The two-argument remove drops the world entry only if it still maps to this emptied list, so
     * a list another thread has just replaced is kept.
     */
    public void removeNodeFromWorldIndex(HopperNode node) {
        UUID worldId = resolveWorldId(node);
        if (worldId == null) return;
        List<HopperNode> list = nodesByWorld.get(worldId);
        if (list == null) return;
        list.remove(node);
        if (list.isEmpty()) {
            nodesByWorld.remove(worldId, list);
        }
    }

    /**
     * Rebuilds the index from scratch; used only after a full load into nodes.
     */
    private void rebuildNodesByWorld() {
        nodesByWorld.clear();
        nodes.values().forEach(this::addNodeToWorldIndex);
    }

    /**
     * Shared by the index add and remove methods so both compute the same key; any missing link
     * yields null.
     */
    private static UUID resolveWorldId(HopperNode node) {
        if (node == null) return null;
        Location location = node.getLocation();
        if (location == null) return null;
        World world = location.getWorld();
        return world != null ? world.getUID() : null;
    }

    /**
     * Rate at which experience bottles are filled.
     */
    public int getExperienceFillRate() {
        // Never negative, because refreshCachedConfigValues clamps it to at least 0.
        return experienceFillRate;
    }

    /**
     * Experience points per filled experience bottle.
     */
    public int getExperienceXpPerBottle() {
        // Never below 1 once config values are loaded, because of the clamp in
        // refreshCachedConfigValues.
        return experienceXpPerBottle;
    }

    /**
     * Default maximum distance for linking two hoppers.
     */
    public int getDefaultLinkDistance() {
        return defaultLinkDistance;
    }

    /**
     * Maximum allowed distance for any link.
     */
    public int getMaxLinkDistance() {
        return maxLinkDistance;
    }

    public Economy getEconomy() {
        return economy;
    }

    /**
     * Null when holograms are disabled or the DecentHolograms hook is unavailable.
     */
    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public boolean isPowerEnabled() {
        return powerEnabled;
    }

    public PowerManager getPowerManager() {
        return powerManager;
    }

    public ChunkLoadQueue getChunkLoadQueue() {
        // Null whenever chunk-load queueing is disabled.
        return chunkLoadQueue;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public boolean isRequireOwnerOnline() {
        return requireOwnerOnline;
    }

    public RgbColor getGuiParticlesColor() {
        return guiParticlesColor;
    }

    public RgbColor getGuiParticlesMissingColor() {
        return guiParticlesMissingColor;
    }

    public RgbColor getGuiTransferParticlesColor() {
        return guiTransferParticlesColor;
    }

    public RgbColor getHopperParticleColor() {
        return hopperParticleColor;
    }

    /**
     * The three smelt values are read from config as given, without clamping.
     */
    public int getSmeltCookTime() {
        return smeltCookTime;
    }

    public int getSmeltBlastCookTime() {
        return smeltBlastCookTime;
    }

    public int getSmeltMaxQueue() {
        return smeltMaxQueue;
    }

    /**
     * An immutable colour triple. Values are taken from config as given and are not clamped to any
     * range.
     */
    public static final class RgbColor {
        private final int r;
        private final int g;
        private final int b;

        public RgbColor(int r, int g, int b) {
            this.r = r;
            this.g = g;
            this.b = b;
        }

        public int r() {
            return r;
        }

        public int g() {
            return g;
        }

        public int b() {
            return b;
        }
    }

    /**
     * Runs the config updater before anything is read, so keys it adds are visible to the cache
     * refresh. Power settings are reapplied last.
     */
    private void loadConfigValues() {
        ConfigUpdater updater = new ConfigUpdater(this);
        updater.update();
        refreshCachedConfigValues();
        applyPowerSettings();
    }

    /**
     * Called by loadConfigValues and by the config watcher. Each cached field is replaced with a
     * single write, so readers on other threads see either the old value or the new one. For
     * example, invalidRemovalGraceMinutes 10 gives 600000 ms, and intervalSeconds 30 gives 600
     * ticks.
     */
    public void refreshCachedConfigValues() {
        FileConfiguration cfg = getConfig();
        updateCheckerEnabled = cfg.getBoolean("general.updateChecker.enabled", true);
        updateCheckerNotifyOps = cfg.getBoolean("general.updateChecker.notifyOps", true);
        experienceFillRate = Math.max(0, cfg.getInt("experience-menu.fill-rate", 50));
        experienceXpPerBottle = Math.max(1, cfg.getInt("experience-menu.xp-per-bottle", 100));
        defaultLinkDistance = Math.max(0, cfg.getInt("general.defaultLinkDistance", 64));
        maxLinkDistance = Math.max(0, cfg.getInt("general.maxLinkDistance", 256));
        smeltCookTime = cfg.getInt("general.hopper.smelt.cookTime", 200);
        smeltBlastCookTime = cfg.getInt("general.hopper.smelt.blastCookTime", 100);
        smeltMaxQueue = cfg.getInt("general.hopper.smelt.maxQueue", 64);
        // Negative minutes clamp to 0, and a grace of 0 makes cleanupInvalidNodes remove invalid
        // nodes on the first check.
        long graceMinutes = Math.max(0L, cfg.getLong("general.hopper.invalidRemovalGraceMinutes", 10L));
        invalidNodeGraceMs = graceMinutes * 60L * 1000L;
        saveDebounceTicks = Math.max(0, cfg.getInt("storage.save.debounceTicks", 30));
        int autoSaveSeconds = Math.max(0, cfg.getInt("storage.save.intervalSeconds", 0));
        // Seconds become ticks at 20 per second, so 30 seconds gives 600 ticks; zero leaves
        // auto-save off.
        autoSaveIntervalTicks = autoSaveSeconds * 20;
        requireOwnerOnline = cfg.getBoolean("general.requireOwnerOnline", false);

        // World names are lowercased so worldDisabled matches regardless of case, and null entries
        // are dropped. The set is built in full first and then published with a single volatile
        // write.
        List<String> disabledList = cfg.getStringList("worlds.disabled");
        if (disabledList == null || disabledList.isEmpty()) {
            disabledWorlds = Collections.emptySet();
        } else {
            Set<String> normalized = disabledList.stream()
                    .filter(Objects::nonNull)
                    .map(name -> name.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toCollection(HashSet::new));
            disabledWorlds = Collections.unmodifiableSet(normalized);
        }

        int particleR = cfg.getInt("gui.particlesColor.r", 25);
        int particleG = cfg.getInt("gui.particlesColor.g", 170);
        int particleB = cfg.getInt("gui.particlesColor.b", 255);
        guiParticlesColor = new RgbColor(particleR, particleG, particleB);

        int missingR = cfg.getInt("gui.particlesColorMissing.r", 255);
        int missingG = cfg.getInt("gui.particlesColorMissing.g", 40);
        int missingB = cfg.getInt("gui.particlesColorMissing.b", 40);
        guiParticlesMissingColor = new RgbColor(missingR, missingG, missingB);

        // The transfer and hopper colours default to the GUI particle colour just read, so setting
        // only gui.particlesColor changes all three.
        int transferR = cfg.getInt("gui.transferParticlesColor.r", particleR);
        int transferG = cfg.getInt("gui.transferParticlesColor.g", particleG);
        int transferB = cfg.getInt("gui.transferParticlesColor.b", particleB);
        guiTransferParticlesColor = new RgbColor(transferR, transferG, transferB);

        int hopperR = cfg.getInt("gui.hopperParticleColor.r", particleR);
        int hopperG = cfg.getInt("gui.hopperParticleColor.g", particleG);
        int hopperB = cfg.getInt("gui.hopperParticleColor.b", particleB);
        hopperParticleColor = new RgbColor(hopperR, hopperG, hopperB);

        // Read into a local once, because task restarts reassign the field.
        TransferTask task = transferTask;
        if (task != null) {
            task.reloadTransferSettings();
            // The auto-save timer is rebuilt here so that a changed interval takes effect right
            // away, including on a config-file reload. Before the nodes are loaded (the transfer
            // task starts with them) it is left to the load, so that no save writes the still-empty
            // map.
            startAutoSaveTask();
        }
    }

    /**
     * Automatic checks do nothing while checks are disabled, and a manual check then tells the
     * sender that checks are off. The checker is created lazily and reused, and results come back
     * through handleUpdateResult.
     */
    public void runUpdateCheck(CommandSender sender, boolean manual) {
        if (!updateCheckerEnabled && !manual) return;
        if (!updateCheckerEnabled) {
            sendConfiguredMessage(sender,
                    "commands.update.disabled",
                    "&cUpdate checks are disabled in config.");
            return;
        }
        if (updateChecker == null) {
            updateChecker = new UpdateChecker(this);
        }
        if (manual && sender != null) {
            sendConfiguredMessage(sender,
                    "commands.update.checking",
                    "&7Checking for updates...");
        }
        updateChecker.check(result -> handleUpdateResult(result, sender, manual));
    }

    /**
     * Compares versions after trimming, dropping one leading v, and ignoring case. For example,
     * "v2.1.0" against a running "2.1.0" is no update. Any other inequality counts as an update,
     * since versions are not ordered. If either normalised string is empty, the raw strings are
     * compared instead.
     */
    private void handleUpdateResult(UpdateChecker.Result result, CommandSender sender, boolean manual) {
        if (!result.isSuccess()) {
            String message = result.getErrorMessage();
            if (message == null || message.trim().isEmpty()) {
                message = "Unknown error";
            }
            // Failures go to the sender only for manual checks; automatic checks log a warning
            // instead.
            if (manual && sender != null) {
                sendConfiguredMessage(sender,
                        "commands.update.failed",
                        "&cUpdate check failed: &7" + message,
                        "error", message);
            } else {
                final String logMessage = "Update check failed: " + message;
                getLogger().warning(logMessage);
            }
            return;
        }

        String latestRaw = Objects.toString(result.getLatestVersion(), "").trim();
        String currentRaw = Objects.toString(getDescription().getVersion(), "").trim();
        String normalizedCurrent = normalizeVersion(currentRaw);
        String normalizedLatest = normalizeVersion(latestRaw);

        boolean hasUpdate;
        if (!normalizedCurrent.isEmpty() && !normalizedLatest.isEmpty()) {
            hasUpdate = !normalizedLatest.equalsIgnoreCase(normalizedCurrent);
        } else {
            hasUpdate = !latestRaw.equalsIgnoreCase(currentRaw);
        }

        String displayCurrent = currentRaw.isEmpty() ? "unknown" : currentRaw;
        String displayLatest = latestRaw.isEmpty() ? "unknown" : latestRaw;
        updateCurrentVersion = displayCurrent;
        updateAnnouncementUrl = UPDATE_WEBSITE;
        if (hasUpdate) {
            updateAvailable = true;
            updateLatestVersion = displayLatest;
            final String logMessage = "A new ImprovedHoppers release is available: "
                    + displayLatest + " (running " + displayCurrent + ") "
                    + UPDATE_WEBSITE;
            getLogger().info(logMessage);
            broadcastUpdateAvailable(displayLatest, displayCurrent, manual, sender);
            // Prints to the console only if the banner is already out; otherwise the banner prints
            // the notice itself.
            maybeAnnounceUpdateToConsole();
        } else {
            updateAvailable = false;
            updateLatestVersion = null;
            // Clearing the announced version lets a later update, including one with the same
            // version, be printed again.
            announcedUpdateVersion = null;
            if (manual && sender != null) {
                sendConfiguredMessage(sender,
                        "commands.update.latest",
                        "&aYou are running the latest version (&f" + displayCurrent + "&a).",
                        "version", displayCurrent);
            }
        }
    }

    /**
     * Manual checks reply only to the requester. Automatic checks go to online players holding
     * either admin permission or op status, and only when notifyOps is on. A configured message
     * that resolves to blank suppresses output entirely.
     */
    private void broadcastUpdateAvailable(String latest, String current, boolean manual, CommandSender sender) {
        String fallback = "&eA new ImprovedHoppers version is available: &b" + latest
                + " &7(current: &f" + current + "&7). &b" + UPDATE_WEBSITE;
        String message = resolveConfiguredMessage("commands.update.available",
                fallback,
                "latest", latest,
                "current", current,
                "url", UPDATE_WEBSITE);
        if (message == null || message.trim().isEmpty()) return;

        if (manual && sender != null) {
            sender.sendMessage(message);
        }
        if (!manual && updateCheckerNotifyOps) {
            Bukkit.getOnlinePlayers().stream()
                    .filter(player -> player.hasPermission("improvedhoppers.admin.update")
                            || player.hasPermission("improvedhoppers.admin")
                            || player.isOp())
                    .forEach(player -> player.sendMessage(message));
        }
    }

    /**
     * A null sender is ignored, and a blank resolved message sends nothing.
     */
    private void sendConfiguredMessage(CommandSender sender, String path, String fallback, Object... placeholders) {
        if (sender == null) return;
        String message = resolveConfiguredMessage(path, fallback, placeholders);
        if (message != null && !message.trim().isEmpty()) {
            sender.sendMessage(message);
        }
    }

    /**
     * Prefers the message service, and a non-blank resolved text wins. If the path exists but
     * resolves blank, that blank is returned so a configured empty message silences output. The
     * fallback is coloured and used only when the path is absent or no service exists; a blank
     * fallback yields null.
     */
    private String resolveConfiguredMessage(String path, String fallback, Object... placeholders) {
        MessageService service = messageService;
        if (service != null && path != null && !path.trim().isEmpty()) {
            boolean hasPath = service.contains(path);
            String resolved = (placeholders == null || placeholders.length == 0)
                    ? service.get(path)
                    : service.get(path, placeholders);
            if (resolved != null && !resolved.trim().isEmpty()) {
                return resolved;
            }
            if (hasPath) {
                return resolved;
            }
        }
        if (fallback == null || fallback.trim().isEmpty()) {
            return null;
        }
        return Text.color(fallback);
    }

    /**
     * Nothing is printed until the startup banner has gone out.
     */
    private void maybeAnnounceUpdateToConsole() {
        if (!startupBannerPrinted) return;
        CommandSender console = Bukkit.getConsoleSender();
        if (console != null) {
            sendUpdateNotice(console);
        }
    }

    /**
     * Prints at most once per latest version, because announcedUpdateVersion records the last one
     * printed and is compared ignoring case. Blank stored values display as "unknown" or the fixed
     * site.
     */
    private void sendUpdateNotice(CommandSender console) {
        if (console == null) return;
        if (!updateAvailable) return;
        String latest = (updateLatestVersion == null || updateLatestVersion.trim().isEmpty())
                ? "unknown"
                : updateLatestVersion;
        if (announcedUpdateVersion != null && announcedUpdateVersion.equalsIgnoreCase(latest)) {
            return;
        }
        String current = (updateCurrentVersion == null || updateCurrentVersion.trim().isEmpty())
                ? "unknown"
                : updateCurrentVersion;
        String url = (updateAnnouncementUrl == null || updateAnnouncementUrl.trim().isEmpty())
                ? UPDATE_WEBSITE
                : updateAnnouncementUrl;
        console.sendMessage("§e      New version available: §b" + latest + " §7(current: §f" + current + "§7)");
        console.sendMessage("§e      Grab it at: §b" + url);
        announcedUpdateVersion = latest;
    }

    /**
     * For example, " V1.2 " becomes "1.2"; only one leading v is removed.
     */
    private String normalizeVersion(String version) {
        if (version == null) return "";
        String trimmed = version.trim();
        if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            trimmed = trimmed.substring(1);
        }
        return trimmed;
    }

    /**
     * Refresh cached power enablement and per-node power caps after a config reload.
     */
    public void applyPowerSettings() {
        // general.hopper.fuelchest.enabled wins when present. Otherwise
        // general.hopper.fuelchest.power.enabled is used, and it defaults to true.
        powerEnabled = getConfig().getBoolean("general.hopper.fuelchest.enabled",
                getConfig().getBoolean("general.hopper.fuelchest.power.enabled", true));
        if (powerManager == null) return;

        powerManager.reload();
        int defaultCap = powerManager.getDefaultMaxPower();
        // Each node's cap is first limited to the owner's limit, then raised to at least the
        // default. With default 100, an owner limit of 500 and a stored cap of 800, the new cap is
        // max(100, min(800, 500)) = 500. When power is disabled, each node's power is set to its
        // cap.
        for (HopperNode node : getNodes().values()) {
            int maxCap = powerManager.getLimit(node.getOwner());
            node.setMaxPower(Math.max(defaultCap, Math.min(node.getMaxPower(), maxCap)));
            if (!powerEnabled) {
                node.setPower(node.getMaxPower());
            }
        }
    }

    /**
     * Returns false when no provider is registered or when hooking throws; Econ is initialised
     * with the provider before it is logged.
     */
    private boolean setupEconomy() {
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        try {
            economy = rsp.getProvider();
            Econ.init(economy);
            getLogger().info("Hooked into Vault economy: " + economy.getName());
            return economy != null;
        } catch (Throwable t) {
            getLogger().severe("Failed to hook Vault economy: " + t.getMessage());
            return false;
        }
    }

    // ----- Helper methods -----

    public boolean worldDisabled(World w) {
        // A null world is never treated as disabled; names are matched lowercased against the
        // cached set.
        if (w == null) return false;
        Set<String> disabled = disabledWorlds;
        return disabled.contains(w.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * Resolution order is a BentoBox island when the world is a BentoBox world and an island
     * covers the location, then a SuperiorSkyblock2 island, then the world name. Locations off any
     * island therefore share one id per world. Null is returned only for a null location or world.
     */
    public String getIslandId(Location loc) {
        if (loc == null) return null;
        World world = loc.getWorld();
        if (world == null) return null;
        if (bentoBox) {
            BentoBox bb = BentoBox.getInstance();
            if (bb != null) {
                IslandWorldManager iwm = bb.getIWM();
                if (iwm != null && iwm.inWorld(world)) {
                    IslandsManager islands = bb.getIslands();
                    String bbId = islands.getIslandAt(loc)
                            .map(island -> island.getUniqueId().toString())
                            .orElse(null);
                    if (bbId != null) return bbId;
                }
            }
        }
        if (superiorSkyblock) {
            com.bgsoftware.superiorskyblock.api.island.Island sIsland = SuperiorSkyblockAPI.getIslandAt(loc);
            if (sIsland != null) {
                return sIsland.getUniqueId().toString();
            }
        }
        return world.getName();
    }

    public String getFuelChestItemName() {
        return fuelChestItemName;
    }

    /**
     * The key used to mark improved hopper items.
     */
    public PluginKey getImprovedHopperKey() {
        return improvedHopperKey;
    }

    /**
     * The key used to store the unique hopper id on improved hopper items.
     */
    public PluginKey getImprovedHopperIdKey() {
        return improvedHopperIdKey;
    }

    // ----- Unclaim and removal logic -----

    /**
     * Remove an improved hopper node from the world.  When a player is provided the
     * improved hopper item is added to their inventory (failing if it is full);
     * otherwise it is dropped at the hopper.  The block and its inventory contents
     * are only removed/dropped when breakBlock is set.
     */
    public boolean unclaimNode(HopperNode node, Player receiver, boolean breakBlock) {
        if (node == null) return false;
        Location location = node.getLocation();
        if (location == null) return false;
        Location blockLocation = LocationUtils.blockLocation(location);
        World world = blockLocation.getWorld();
        if (world == null) return false;
        // The chunk is loaded on demand. If it still isn't loaded, the unclaim fails before
        // changing anything.
        Chunk chunk = blockLocation.getChunk();
        if (!chunk.isLoaded()) {
            chunk.load();
        }
        if (!chunk.isLoaded()) return false;

        // Build the item that represents the hopper
        ItemStack drop = new ItemStack(Material.HOPPER);
        ItemMeta meta = drop.getItemMeta();
        if (meta != null) {
            String name = getConfig().getString("recipes.improvedHopper.resultName", "&bImproved Hopper");
            meta.setDisplayName(Text.color(name));
            if (improvedHopperKey != null && nmsAdapter != null) {
                nmsAdapter.setByte(meta, improvedHopperKey, (byte) 1);
            }
            if (improvedHopperIdKey != null && nmsAdapter != null) {
                nmsAdapter.setString(meta, improvedHopperIdKey, node.getId().toString());
            }
            drop.setItemMeta(meta);
        }
        // Give to player if provided
        if (receiver != null) {
            // A clone is offered to the inventory. Any leftover means the single item wasn't
            // taken, so the method returns false before touching the block, the drops or the maps.
            Map<Integer, ItemStack> leftovers = receiver.getInventory().addItem(drop.clone());
            if (!leftovers.isEmpty()) {
                sendConfiguredMessage(receiver,
                        "unclaim.inventory-full",
                        "&cYour inventory is full. Make space before unclaiming this hopper.");
                return false;
            }
        }
        Location dropLocation = blockLocation.clone().add(0.5, 0.5, 0.5);
        // Pending smelts are refunded and stored bottles dropped whether or not breakBlock is set.
        node.getSmelter().refundPendingSmelts(blockLocation);
        dropStoredExperienceItems(node, world, dropLocation);
        // Contents are dropped as clones and the inventory is cleared before the block turns to
        // air; passing false to setType skips physics updates.
        if (breakBlock) {
            Block block = world.getBlockAt(blockLocation);
            Inventory inventory = InventoryUtils.getInventory(block);
            if (inventory != null) {
                for (ItemStack content : inventory.getContents()) {
                    if (content != null && content.getType() != Material.AIR) {
                        world.dropItemNaturally(dropLocation, content.clone());
                    }
                }
                inventory.clear();
            }
            if (block.getType() != Material.AIR) {
                block.setType(Material.AIR, false);
            }
        }
        if (receiver == null) {
            world.dropItemNaturally(dropLocation, drop);
        }
        // Cleanup runs through the hologram, the world index and then the main map, keyed by the
        // block location. Stats and history are dropped and a debounced save is queued.
        if (hologramManager != null) {
            hologramManager.remove(node);
        }
        removeNodeFromWorldIndex(node);
        nodes.remove(LocationKey.of(blockLocation));
        StatsTracker.get().remove(node);
        ActionHistory.clear(node);
        saveNodesAsync();
        return true;
    }

    /**
     * Empty bottles drop as glass bottles. The filled queue maps an XP amount to a count, and each
     * amount becomes its own experience-bottle stacks; zero or negative counts are skipped.
     */
    private void dropStoredExperienceItems(HopperNode node, World world, Location dropLocation) {
        if (node == null || world == null || dropLocation == null) return;
        int emptyBottles = node.getEmptyBottleCount();
        if (emptyBottles > 0) {
            ItemStack emptyBottle = new ItemStack(Material.GLASS_BOTTLE);
            dropStack(world, dropLocation, emptyBottle, emptyBottles);
        }
        Map<Integer, Integer> filledBottles = node.getFilledBottleQueue();
        if (filledBottles.isEmpty()) return;
        for (Map.Entry<Integer, Integer> entry : filledBottles.entrySet()) {
            int xp = entry.getKey();
            int count = entry.getValue();
            if (count <= 0) continue;
            ItemStack template = Items.createExperienceBottle(xp);
            dropStack(world, dropLocation, template, count);
        }
    }

    /**
     * Splits a total into stacks no larger than the item's max size: 150 glass bottles with a max
     * of 64 drop as 64, 64 and 22. The max is floored at 1 so the loop always makes progress.
     */
    private void dropStack(World world, Location location, ItemStack template, int total) {
        if (world == null || location == null || template == null || total <= 0) return;
        int max = Math.max(1, template.getMaxStackSize());
        int remaining = total;
        while (remaining > 0) {
            int amount = Math.min(max, remaining);
            ItemStack drop = template.clone();
            drop.setAmount(amount);
            world.dropItemNaturally(location, drop);
            remaining -= amount;
        }
    }

    /**
     * Also sets fuelChestItemName and the improved hopper keys as side effects, so it must run
     * before anything reads them.
     */
    private void registerRecipes() {
        FileConfiguration cfg = getConfig();
        registerRecipe(cfg, "improvedHopper", Material.HOPPER, "&bImproved Hopper");
        registerRecipe(cfg, "fuelChest", Material.CHEST, "&6Fuel Chest");
    }

    /**
     * Validates the shape before building anything: exactly three rows after trimming, each 1 to 3
     * characters long and all the same length. Any failure logs a warning and skips the recipe,
     * leaving the related name or keys unset.
     */
    private void registerRecipe(FileConfiguration cfg, String key, Material resultMat, String defName) {
        ConfigurationSection sec = cfg.getConfigurationSection("recipes." + key);
        if (sec == null || !sec.getBoolean("enabled", true)) return;
        List<String> trimmed = sec.getStringList("shape").stream()
                .map(String::trim)
                .collect(Collectors.toList());
        if (trimmed.size() != 3) {
            getLogger().warning("Invalid recipe shape for " + key + ": expected 3 rows.");
            return;
        }
        int rowLength = -1;
        for (String row : trimmed) {
            if (row.length() == 0) {
                getLogger().warning("Invalid recipe shape for " + key + ": rows must be non-empty.");
                return;
            }
            if (row.length() > 3) {
                getLogger().warning("Invalid recipe shape for " + key + ": rows must be ≤3 chars.");
                return;
            }
            if (rowLength == -1) {
                rowLength = row.length();
            } else if (row.length() != rowLength) {
                getLogger().warning("Invalid recipe shape for " + key + ": rows must all be the same length.");
                return;
            }
        }
        String name = Text.color(sec.getString("resultName", defName));
        // The fuel chest name is stored only after its shape passes validation.
        if (key.equals("fuelChest")) fuelChestItemName = name;
        ItemStack result = new ItemStack(resultMat);
        ItemMeta im = result.getItemMeta();
        im.setDisplayName(name);
        if (key.equals("improvedHopper")) {
            // Both improved hopper keys are created here, and only the marker byte is written onto
            // the recipe result.
            improvedHopperKey = namespacedKey("improved_hopper");
            improvedHopperIdKey = namespacedKey("improved_hopper_id");
            if (nmsAdapter != null) {
                nmsAdapter.setByte(im, improvedHopperKey, (byte) 1);
            }
        }
        result.setItemMeta(im);
        // The recipe key is the lowercased config key. Any recipe already under that key is
        // removed first, so registering again replaces it.
        PluginKey recipeKey = nmsAdapter.createKey(this, key.toLowerCase(Locale.ROOT));
        ShapedRecipe recipe = nmsAdapter.createShapedRecipe(this, recipeKey, result);
        if (recipe == null) {
            getLogger().warning("Failed to build crafting recipe for " + key + " on this server version.");
            return;
        }
        nmsAdapter.setShape(recipe, trimmed);
        ConfigurationSection ing = sec.getConfigurationSection("ingredients");
        if (ing != null) {
            // Ingredient keys must be single characters and their values valid material names;
            // entries that fail either test are skipped silently.
            for (String c : ing.getKeys(false)) {
                Material m = Material.matchMaterial(ing.getString(c, ""));
                if (m != null && c.length() == 1) {
                    nmsAdapter.setIngredient(recipe, c.charAt(0), m);
                }
            }
        }
        nmsAdapter.removeRecipe(recipeKey);
        try {
            nmsAdapter.registerRecipe(recipe);
        } catch (RuntimeException e) {
            getLogger().warning("Failed to register recipe " + key + ": " + e.getMessage());
        }
    }

    // ----- Invalid nodes cleanup helpers -----

    private void cleanupInvalidNodes() {
        Iterator<Map.Entry<LocationKey, HopperNode>> it = nodes.entrySet().iterator();
        int removed = 0;
        while (it.hasNext()) {
            Map.Entry<LocationKey, HopperNode> e = it.next();
            LocationKey key = e.getKey();
            World world = Bukkit.getWorld(key.world());
            if (world == null) continue;
            // Shifting right by 4 floor-divides block coordinates by 16 to get chunk coordinates:
            // x = -1 gives chunk -1, and x = 33 gives chunk 2.
            int cx = key.x() >> 4;
            int cz = key.z() >> 4;
            if (!world.isChunkLoaded(cx, cz)) continue;
            if (world.getBlockAt(key.x(), key.y(), key.z()).getType() != Material.HOPPER) {
                long now = System.currentTimeMillis();
                // computeIfAbsent keeps the first time a key was seen invalid, so the grace is
                // measured from then.
                long since = invalidNodeSince.computeIfAbsent(key, ignored -> now);
                if (invalidNodeGraceMs > 0 && now - since < invalidNodeGraceMs) {
                    continue;
                }
                HopperNode node = e.getValue();
                if (hologramManager != null) {
                    hologramManager.remove(node);
                }
                removeNodeFromWorldIndex(node);
                it.remove();
                removed++;
                invalidNodeSince.remove(key);
                StatsTracker.get().remove(node);
                ActionHistory.clear(node);
                String wName = world.getName();
                getLogger().info("Removed invalid node at " + wName + " "
                        + key.x() + "," + key.y() + "," + key.z());
            } else {
                // A block that is a hopper again resets the node's grace timer.
                invalidNodeSince.remove(key);
            }
        }
        // A save is queued only when at least one node was actually removed.
        if (removed > 0) {
            saveNodesAsync();
        }
    }
}
