/*
 * Builds and drives a 27-slot settings menu that runs in one of two modes fixed at construction: a
 * per-hopper menu bound to a HopperNode, or an admin panel (node null) that summarises plugin
 * configuration. The static open and openAdmin factories create the holder, whose constructor
 * builds a titled inventory and paints it through render; onClick then sends each slot click to
 * the handler for the same mode. Every label is looked up in the MessageService, with a hard-coded
 * colored fallback. A click opens another menu, changes a value and repaints in place, or closes
 * the inventory for a chat prompt whose callback applies the input and opens a fresh menu.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.gui.admin.FuelChestSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.FuelValuesSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.HologramSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.HopperParticleSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.LimitsSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.ParticlesSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.RecipesSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.SmeltSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.SuctionSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.TransferSettingsMenu;
import net.norvolio.improvedhoppers.gui.admin.WorldsSettingsMenu;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.TransferMode;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SettingsMenu implements InventoryHolder {
	/**
	 * Three rows of nine slots, so valid slots run 0 to 26; every render loop fills exactly this
	 * many slots before placing buttons.
	 */
	private static final int SIZE = 27;
	/**
	 * Player-mode button slots all sit in the bottom row (18 to 26); BTN_BACK is also reused by
	 * the admin panel, so it must not collide with any CFG_ slot.
	 */
	private static final int BTN_TRUSTED = 18, BTN_TRANSFER_MODE = 20, BTN_COLOR = 21, BTN_LINK_FUEL = 22, BTN_RENAME=24, BTN_BACK = 26;

	// Admin panels slots
	private static final int CFG_MAX_DISTANCE = 0,
			CFG_SUCTION = 1,
			CFG_TRANSFER = 2,
			CFG_FUEL_CHEST = 3,
			CFG_SMELT = 4,
			CFG_LIMITS = 5,
			CFG_HOPPER_PARTICLE = 6,
			CFG_WORLDS = 7,
			CFG_RECIPES = 8,
			CFG_HOLOGRAMS = 9,
			CFG_WAND = 10,
			CFG_STORAGE = 11,
			CFG_PARTICLES = 12,
			CFG_FUEL_VALUES = 13;

	/**
	 * Shared template panes; pane() clones them before renaming, so these static stacks themselves
	 * are never modified.
	 */
	private static final ItemStack BLUE_PANE = MaterialCompat.coloredPane(DyeColor.BLUE);
	private static final ItemStack GRAY_PANE = MaterialCompat.coloredPane(DyeColor.GRAY);

	/**
	 * Null in admin mode; only the player-mode render and click paths read it.
	 */
	private final HopperNode node;
	private final Inventory inv;
	private final MessageService messages;
	/**
	 * Chosen once at construction and never changed, so render and onClick always take the same
	 * branch for a given menu.
	 */
	private final boolean admin;

	/**
	 * The order matters: messages must be set before the first messageOrFallback call below, and
	 * inv must be assigned before render() runs because render writes straight into it.
	 */
	private SettingsMenu(HopperNode node, boolean admin) {
		this.node = node;
		this.admin = admin;
		this.messages = ImprovedHoppers.get().getMessageService();
		// The title has two layers: the shared gui-title message, or if that is missing or blank,
		// the config's gui.title (default "&9Improved Hoppers"), followed by a mode-specific
		// suffix.
		String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
		if (baseTitle == null || baseTitle.trim().isEmpty()) {
			baseTitle = Text.color(ImprovedHoppers.get().getConfig().getString("gui.title", "&9Improved Hoppers"));
		}
		String suffix;
		if (admin) {
			suffix = messageOrFallback("settings-menu.titles.admin", "&7- &9Settings");
		} else {
			// A named hopper gets the player-named title, with the name passed both as the
			// hopper_name placeholder and baked into the fallback; a null or whitespace-only name
			// falls back to the plain player title.
			if (node != null && node.getName() != null && !node.getName().trim().isEmpty()) {
				suffix = messageOrFallback("settings-menu.titles.player-named", "&7- &9Settings: " + node.getName(), "hopper_name", node.getName());
			} else {
				suffix = messageOrFallback("settings-menu.titles.player", "&7- &9Settings");
			}
		}
		// A blank suffix leaves the title without a trailing space.
		if (suffix != null && !suffix.trim().isEmpty()) {
			baseTitle = baseTitle + " " + suffix;
		}
		// Passing this as the holder lets code that receives the inventory get this SettingsMenu
		// back through getHolder().
		this.inv = Bukkit.createInventory(this, SIZE, baseTitle);
		render();
	}

	/**
	 * Opens the per-hopper menu; the caller must pass a non-null node, because getTrustSlots is
	 * called on it immediately.
	 */
	public static void open(Player p, HopperNode node) {
		// Repairs a non-positive trust limit before the menu is built, so the "Trusted: x/limit"
		// lore never shows 0 or a negative limit. Example: trustSlots 0 with no config entry gives
		// 1. The value is written to the node, not just displayed.
		if (node.getTrustSlots() <= 0) {
			int def = ImprovedHoppers.get().getConfig().getInt("general.limits.defaultTrusted", 1);
			node.setTrustSlots(def);
		}
		SettingsMenu m = new SettingsMenu(node, false);
		p.openInventory(m.getInventory());
		SoundCompat.playUiClick(p, 0.6f, 1.35f);
	}

	/**
	 * Admin entry point; the permission check runs first, so a player without it gets only a chat
	 * message and no inventory.
	 */
	public static void openAdmin(Player p) {
		if (!p.hasPermission("improvedhoppers.admin.settings")) {
			MessageService service = ImprovedHoppers.get().getMessageService();
			// Same lookup chain as messageOrFallback, written out here because this static method
			// has no instance and therefore no messages field.
			String message = service != null ? service.get("settings-menu.messages.no-permission") : null;
			if (message == null || message.trim().isEmpty()) {
				message = Text.color("&cYou lack permission.");
			}
			p.sendMessage(message);
			return;
		}
		SettingsMenu m = new SettingsMenu(null, true);
		p.openInventory(m.getInventory());
		SoundCompat.playUiClick(p, 0.6f, 1.35f);
	}

	@Override
	public Inventory getInventory() { return inv; }

	/**
	 * Paints the player view: the slots are cleared to blue panes first, so any slot that gets no
	 * button (including BTN_LINK_FUEL when power is off) stays a pane and does nothing when
	 * clicked.
	 */
	private void renderNode() {
		for (int i=0;i<SIZE;i++) inv.setItem(i, pane(BLUE_PANE));
		int limit = node.getTrustSlots();
		int trustedCount = node.getTrusted().size();
		Object[] trustedPlaceholders = new Object[]{
			"trusted_count", trustedCount,
			"trusted_limit", limit
		};
		// Each button offers its live values twice: as name/value placeholder pairs for the
		// message templates, and concatenated into the fallback text, so both sources show the
		// same numbers.
		inv.setItem(BTN_TRUSTED, icon(MaterialCompat.playerHeadItem(),
			messageOrFallback("settings-menu.buttons.trusted-players.name", "&aTrusted Players", trustedPlaceholders),
			messageListOrFallback("settings-menu.buttons.trusted-players.lore",
				Arrays.asList("&7Trusted: &f" + trustedCount + "&7/&f" + limit, "&7Click to manage"),
				trustedPlaceholders)));
		// The enum constant name (for example PRIORITY) is shown as is; no localised label is used
		// for the mode.
		String mode = node.getTransferMode().name();
		Object[] modePlaceholders = new Object[]{"transfer_mode", mode};
		inv.setItem(BTN_TRANSFER_MODE, icon(Material.HOPPER_MINECART,
			messageOrFallback("settings-menu.buttons.transfer-mode.name", "&aTransfer Mode", modePlaceholders),
			messageListOrFallback("settings-menu.buttons.transfer-mode.lore",
				Arrays.asList("&7Current: &f" + mode, "&7Click to toggle"),
				modePlaceholders)));
		// Checked again in handleNodeClick, so the fuel-link button is drawn and clickable only
		// while power is enabled.
		if (ImprovedHoppers.get().isPowerEnabled()) {
			inv.setItem(BTN_LINK_FUEL, icon(Material.BLAZE_ROD,
				messageOrFallback("settings-menu.buttons.linked-fuel-chests.name", "&6Linked Fuel Chests"),
				messageListOrFallback("settings-menu.buttons.linked-fuel-chests.lore", Collections.singletonList("&7Click to manage links"))));
		}
		inv.setItem(BTN_RENAME, icon(Material.ANVIL,
			messageOrFallback("settings-menu.buttons.rename.name", "&aRename Hopper"),
			messageListOrFallback("settings-menu.buttons.rename.lore", Collections.singletonList("&7Click to enter name"))));
		// Example: colors 255, 136, 0 give rgb "255,136,0", and red/green/blue are also passed
		// separately for templates that format channels on their own.
		String rgb = node.getColorR() + "," + node.getColorG() + "," + node.getColorB();
		Object[] colorPlaceholders = new Object[]{
			"rgb", rgb,
			"red", node.getColorR(),
			"green", node.getColorG(),
			"blue", node.getColorB()
		};
		inv.setItem(BTN_COLOR, icon(MaterialCompat.dye(DyeColor.LIGHT_BLUE),
			messageOrFallback("settings-menu.buttons.particle-color.name", "&aParticle Color", colorPlaceholders),
			messageListOrFallback("settings-menu.buttons.particle-color.lore",
				Collections.singletonList("&7RGB: " + rgb + " (click to edit)"),
				colorPlaceholders)));
		inv.setItem(BTN_BACK, icon(Material.BARRIER,
			messageOrFallback("settings-menu.buttons.back.name", "&cBack"),
			messageListOrFallback("settings-menu.buttons.back.lore", Collections.emptyList())));
	}

	/**
	 * Paints the admin view: gray panes in all 27 slots, then one summary icon per configuration
	 * area in slots 0 to 13, plus Back in 26. Each block re-reads the live config, so render()
	 * after a config write shows the new value.
	 */
	private void renderAdmin() {
		for (int i=0;i<SIZE;i++) inv.setItem(i, pane(GRAY_PANE));

		ImprovedHoppers plugin = ImprovedHoppers.get();
		{
			// Bukkit's getInt and getBoolean without a default return the configuration's
			// registered default if one exists, and otherwise 0 or false, so a missing key shows
			// as 0/false instead of failing.
			int maxLinkDistance = plugin.getConfig().getInt("general.maxLinkDistance");
			int defaultLinkDistance = plugin.getConfig().getInt("general.defaultLinkDistance");
			boolean requireOwnerOnline = plugin.isRequireOwnerOnline();
			int nodeCheckTicks = plugin.getConfig().getInt("general.nodeCheckTicks");
			Object[] maxDistancePlaceholders = new Object[]{
				"max_distance", maxLinkDistance,
				"default_distance", defaultLinkDistance,
				"require_owner_online", requireOwnerOnline,
				"node_check_ticks", nodeCheckTicks
			};
			inv.setItem(CFG_MAX_DISTANCE,
				icon(Material.COMPASS,
					messageOrFallback("settings-menu.admin-panels.max-link-distance.name", "&aMax Link Distance"),
					messageListOrFallback("settings-menu.admin-panels.max-link-distance.lore",
						Arrays.asList(
								"&7max: " + maxLinkDistance,
								"&7default: " + defaultLinkDistance,
								"&7requireOwnerOnline: " + requireOwnerOnline,
								"&7nodeCheckTicks: " + nodeCheckTicks),
						maxDistancePlaceholders)));
		}

		{
			// The suction and transfer icons only display these values; clicking them opens the
			// dedicated settings menus, which are responsible for editing.
			boolean suctionEnabled = plugin.getConfig().getBoolean("general.hopper.suction.enabled");
			int suctionMinInterval = plugin.getConfig().getInt("general.hopper.suction.minIntervalTicks");
			int suctionMaxInterval = plugin.getConfig().getInt("general.hopper.suction.maxIntervalTicks");
			int suctionInterval = plugin.getConfig().getInt("general.hopper.suction.intervalTicks");
			double suctionRange = plugin.getConfig().getDouble("general.hopper.suction.range");
			double suctionMaxRange = plugin.getConfig().getDouble("general.hopper.suction.maxRange");
			int suctionMinPerInterval = plugin.getConfig().getInt("general.hopper.suction.minPerInterval");
			int suctionMaxPerInterval = plugin.getConfig().getInt("general.hopper.suction.maxPerInterval");
			int suctionPowerCost = plugin.getConfig().getInt("general.hopper.suction.powerCost");
			String suctionMode = plugin.getConfig().getString("general.hopper.suction.mode");
			Object[] suctionPlaceholders = new Object[]{
				"enabled", suctionEnabled,
				"min_interval", suctionMinInterval,
				"max_interval", suctionMaxInterval,
				"interval", suctionInterval,
				"range", suctionRange,
				"max_range", suctionMaxRange,
				"min_per_interval", suctionMinPerInterval,
				"max_per_interval", suctionMaxPerInterval,
				"power_cost", suctionPowerCost,
				"mode", suctionMode
			};
			inv.setItem(CFG_SUCTION,
				icon(Material.HOPPER,
					messageOrFallback("settings-menu.admin-panels.suction.name", "&aSuction"),
					messageListOrFallback("settings-menu.admin-panels.suction.lore",
						Arrays.asList(
								"&7enabled: " + suctionEnabled,
								"&7minIntervalTicks: " + suctionMinInterval,
								"&7maxIntervalTicks: " + suctionMaxInterval,
								"&7intervalTicks: " + suctionInterval,
								"&7range: " + suctionRange,
								"&7maxRange: " + suctionMaxRange,
								"&7minPerInterval: " + suctionMinPerInterval,
								"&7maxPerInterval: " + suctionMaxPerInterval,
								"&7powerCost: " + suctionPowerCost,
								"&7mode: " + suctionMode
						),
						suctionPlaceholders)));
		}

		{
			int transferMinInterval = plugin.getConfig().getInt("general.hopper.transfer.minIntervalTicks");
			int transferMaxInterval = plugin.getConfig().getInt("general.hopper.transfer.maxIntervalTicks");
			int transferInterval = plugin.getConfig().getInt("general.hopper.transfer.intervalTicks");
			int transferMinItems = plugin.getConfig().getInt("general.hopper.transfer.minItemsPerTick");
			int transferMaxItems = plugin.getConfig().getInt("general.hopper.transfer.maxItemsPerTick");
			int transferItemsPerTick = plugin.getConfig().getInt("general.hopper.transfer.itemsPerTick");
			int transferPowerCostPerItem = plugin.getConfig().getInt("general.hopper.transfer.powerCostPerItem");
			boolean transferQueueChunkLoads = plugin.getConfig().getBoolean("general.hopper.transfer.queueChunkLoads");
			boolean transferFromAboveContainer = plugin.getConfig().getBoolean("general.hopper.transfer.fromAboveContainer");
			boolean transferPullFromHopper = plugin.getConfig().getBoolean("general.hopper.transfer.pullFromHopper");
			Object[] transferPlaceholders = new Object[]{
				"min_interval", transferMinInterval,
				"max_interval", transferMaxInterval,
				"interval", transferInterval,
				"min_items", transferMinItems,
				"max_items", transferMaxItems,
				"items_per_tick", transferItemsPerTick,
				"power_cost_per_item", transferPowerCostPerItem,
				"queue_chunk_loads", transferQueueChunkLoads,
				"from_above_container", transferFromAboveContainer,
				"pull_from_hopper", transferPullFromHopper
			};
			inv.setItem(CFG_TRANSFER,
				icon(Material.HOPPER_MINECART,
					messageOrFallback("settings-menu.admin-panels.transfer.name", "&aTransfer"),
					messageListOrFallback("settings-menu.admin-panels.transfer.lore",
						Arrays.asList(
								"&7minIntervalTicks: " + transferMinInterval,
								"&7maxIntervalTicks: " + transferMaxInterval,
								"&7intervalTicks: " + transferInterval,
								"&7minItemsPerTick: " + transferMinItems,
								"&7maxItemsPerTick: " + transferMaxItems,
								"&7itemsPerTick: " + transferItemsPerTick,
								"&7powerCostPerItem: " + transferPowerCostPerItem,
								"&7queueChunkLoads: " + transferQueueChunkLoads,
								"&7fromAboveContainer: " + transferFromAboveContainer,
								"&7pullFromHopper: " + transferPullFromHopper
						),
						transferPlaceholders)));
		}

		{
			// Each fuel-chest value prefers the current key and uses the older alternative key as
			// its default. Example: with no fuelchest.capacity.default present, capacity shows the
			// value of fuelchest.power.defaultMaxPower.
			boolean fuelEnabled = plugin.getConfig().getBoolean("general.hopper.fuelchest.enabled", plugin.getConfig().getBoolean("general.hopper.fuelchest.power.enabled"));
			int fuelCapacity = plugin.getConfig().getInt("general.hopper.fuelchest.capacity.default", plugin.getConfig().getInt("general.hopper.fuelchest.power.defaultMaxPower"));
			int fuelRegen = plugin.getConfig().getInt("general.hopper.fuelchest.regenPerTick", plugin.getConfig().getInt("general.hopper.fuelchest.power.regenPerTick"));
			boolean autoRefuel = plugin.getConfig().getBoolean("general.hopper.fuelchest.autoRefuel", plugin.getConfig().getBoolean("general.hopper.fuelchest.power.autoRefuelFromFuelLinks"));
			int defaultFuelLimit = plugin.getConfig().getInt("general.hopper.fuelchest.linkLimit.default", plugin.getConfig().getInt("general.hopper.fuelchest.fuelStorage.defaultLimit"));
			int maxFuelLimit = plugin.getConfig().getInt("general.hopper.fuelchest.linkLimit.max", plugin.getConfig().getInt("general.hopper.fuelchest.fuelStorage.maxLimit"));
			int defaultFuelDistance = plugin.getConfig().getInt("general.hopper.fuelchest.linkDistance.default", plugin.getConfig().getInt("general.hopper.fuelchest.fuelStorage.defaultDistance"));
			int maxFuelDistance = plugin.getConfig().getInt("general.hopper.fuelchest.linkDistance.max", plugin.getConfig().getInt("general.hopper.fuelchest.fuelStorage.maxDistance"));
			Object[] fuelChestPlaceholders = new Object[]{
				"enabled", fuelEnabled,
				"capacity", fuelCapacity,
				"regen_per_tick", fuelRegen,
				"auto_refuel", autoRefuel,
				"default_limit", defaultFuelLimit,
				"max_limit", maxFuelLimit,
				"default_distance", defaultFuelDistance,
				"max_distance", maxFuelDistance
			};
			inv.setItem(CFG_FUEL_CHEST,
				icon(Material.BLAZE_POWDER,
					messageOrFallback("settings-menu.admin-panels.fuel-chest.name", "&aFuel Chest"),
					messageListOrFallback("settings-menu.admin-panels.fuel-chest.lore",
						Arrays.asList(
								"&7enabled: " + fuelEnabled,
								"&7capacity: " + fuelCapacity,
								"&7regenPerTick: " + fuelRegen,
								"&7autoRefuel: " + autoRefuel,
								"&7linkLimit: " + defaultFuelLimit + "/" + maxFuelLimit,
								"&7linkDistance: " + defaultFuelDistance + "/" + maxFuelDistance
						),
						fuelChestPlaceholders)));
		}

		{
			boolean smeltEnabled = plugin.getConfig().getBoolean("general.hopper.smelt.enabled");
			boolean smeltPurchaseRequired = plugin.getConfig().getBoolean("general.hopper.smelt.purchaseRequired");
			double smeltUnlockCost = plugin.getConfig().getDouble("general.hopper.smelt.unlockCost");
			double smeltMoneyCostPerItem = plugin.getConfig().getDouble("general.hopper.smelt.moneyCostPerItem");
			double smeltBlastUpgradeCost = plugin.getConfig().getDouble("general.hopper.smelt.blastUpgradeCost");
			Object[] smeltPlaceholders = new Object[]{
				"enabled", smeltEnabled,
				"purchase_required", smeltPurchaseRequired,
				"unlock_cost", smeltUnlockCost,
				"money_cost_per_item", smeltMoneyCostPerItem,
				"blast_upgrade_cost", smeltBlastUpgradeCost
			};
			inv.setItem(CFG_SMELT,
				icon(Material.FURNACE,
					messageOrFallback("settings-menu.admin-panels.smelt.name", "&aSmelt"),
					messageListOrFallback("settings-menu.admin-panels.smelt.lore",
						Arrays.asList(
								"&7enabled: " + smeltEnabled,
								"&7purchaseRequired: " + smeltPurchaseRequired,
								"&7unlockCost: " + smeltUnlockCost,
								"&7moneyCostPerItem: " + smeltMoneyCostPerItem,
								"&7blastUpgradeCost: " + smeltBlastUpgradeCost
						),
						smeltPlaceholders)));
		}

		{
			// A missing general.limits section makes every limit show 0 instead of throwing on a
			// null section.
			ConfigurationSection limitsSection = plugin.getConfig().getConfigurationSection("general.limits");
			int linksPerMaterial = limitsSection != null ? limitsSection.getInt("linksPerMaterial") : 0;
			int perPlayerLimit = limitsSection != null ? limitsSection.getInt("perPlayerLimit") : 0;
			int perIslandLimit = limitsSection != null ? limitsSection.getInt("perIslandLimit") : 0;
			int filterLimit = limitsSection != null ? limitsSection.getInt("filterLimit") : 0;
			int defaultTrusted = limitsSection != null ? limitsSection.getInt("defaultTrusted") : 0;
			int maxTrusted = limitsSection != null ? limitsSection.getInt("maxTrusted") : 0;
			Object[] limitsPlaceholders = new Object[]{
				"links_per_material", linksPerMaterial,
				"per_player_limit", perPlayerLimit,
				"per_island_limit", perIslandLimit,
				"filter_limit", filterLimit,
				"default_trusted", defaultTrusted,
				"max_trusted", maxTrusted
			};
			inv.setItem(CFG_LIMITS,
				icon(MaterialCompat.ironBarsLikeMaterial(),
					messageOrFallback("settings-menu.admin-panels.limits.name", "&aLimits"),
					messageListOrFallback("settings-menu.admin-panels.limits.lore",
						Arrays.asList(
								"&7linksPerMaterial: " + linksPerMaterial,
								"&7perPlayerLimit: " + perPlayerLimit,
								"&7perIslandLimit: " + perIslandLimit,
								"&7filterLimit: " + filterLimit,
								"&7defaultTrusted: " + defaultTrusted,
								"&7maxTrusted: " + maxTrusted
						),
						limitsPlaceholders)));
		}

		{
			boolean hopperParticleEnabled = plugin.getConfig().getBoolean("hopperParticle.enabled");
			int hopperParticleR = plugin.getConfig().getInt("hopperParticle.color.r");
			int hopperParticleG = plugin.getConfig().getInt("hopperParticle.color.g");
			int hopperParticleB = plugin.getConfig().getInt("hopperParticle.color.b");
			Object[] hopperParticlePlaceholders = new Object[]{
				"enabled", hopperParticleEnabled,
				"red", hopperParticleR,
				"green", hopperParticleG,
				"blue", hopperParticleB
			};
			inv.setItem(CFG_HOPPER_PARTICLE,
				icon(Material.REDSTONE,
					messageOrFallback("settings-menu.admin-panels.hopper-particle.name", "&aHopper Particle"),
					messageListOrFallback("settings-menu.admin-panels.hopper-particle.lore",
						Arrays.asList(
								"&7enabled: " + hopperParticleEnabled,
								"&7color: " + hopperParticleR + "," + hopperParticleG + "," + hopperParticleB
						),
						hopperParticlePlaceholders)));
		}

		{
			// String.valueOf turns the raw config object into text, so a list prints in its
			// toString form and an absent key prints "null".
			String disabledWorlds = String.valueOf(plugin.getConfig().get("worlds.disabled"));
			inv.setItem(CFG_WORLDS,
				icon(MaterialCompat.grassBlockIcon(),
					messageOrFallback("settings-menu.admin-panels.worlds.name", "&aWorlds"),
					messageListOrFallback("settings-menu.admin-panels.worlds.lore",
						Collections.singletonList("&7disabled: " + disabledWorlds),
						"disabled_worlds", disabledWorlds)));
		}

		{
			boolean recipeImprovedHopper = plugin.getConfig().getBoolean("recipes.improvedHopper.enabled");
			boolean recipeFuelChest = plugin.getConfig().getBoolean("recipes.fuelChest.enabled");
			Object[] recipesPlaceholders = new Object[]{
				"improved_hopper", recipeImprovedHopper,
				"fuel_chest", recipeFuelChest
			};
			inv.setItem(CFG_RECIPES,
				icon(MaterialCompat.craftingTableIcon(),
					messageOrFallback("settings-menu.admin-panels.recipes.name", "&aRecipes"),
					messageListOrFallback("settings-menu.admin-panels.recipes.lore",
						Arrays.asList(
								"&7improvedHopper: " + recipeImprovedHopper,
								"&7fuelChest: " + recipeFuelChest
						),
						recipesPlaceholders)));
		}

		{
			boolean hologramsEnabled = plugin.getConfig().getBoolean("holograms.enabled");
			int hologramTicks = plugin.getConfig().getInt("holograms.updateTicks");
			Object[] hologramPlaceholders = new Object[]{
				"enabled", hologramsEnabled,
				"update_ticks", hologramTicks
			};
			inv.setItem(CFG_HOLOGRAMS,
				icon(MaterialCompat.endCrystalIcon(),
					messageOrFallback("settings-menu.admin-panels.holograms.name", "&aHolograms"),
					messageListOrFallback("settings-menu.admin-panels.holograms.lore",
						Arrays.asList(
								"&7enabled: " + hologramsEnabled,
								"&7updateTicks: " + hologramTicks
						),
						hologramPlaceholders)));
		}

		{
			// Counts only the direct child keys of the fuels section (getKeys(false)); an absent
			// section counts as 0.
			ConfigurationSection fuelsSec = plugin.getConfig().getConfigurationSection("general.hopper.fuelchest.fuels");
			int fuelCount = fuelsSec != null ? fuelsSec.getKeys(false).size() : 0;
			inv.setItem(CFG_FUEL_VALUES,
				icon(Material.LAVA_BUCKET,
					messageOrFallback("settings-menu.admin-panels.fuel-values.name", "&aFuel Values"),
					messageListOrFallback("settings-menu.admin-panels.fuel-values.lore",
						Collections.singletonList("&7count: " + fuelCount),
						"count", fuelCount)));
		}

		{
			// Shows the raw stored value, which can be null here even though the click handler
			// treats a missing type as "yaml".
			String storageType = plugin.getConfig().getString("storage.type");
			inv.setItem(CFG_STORAGE,
				icon(Material.BOOK,
					messageOrFallback("settings-menu.admin-panels.storage.name", "&aStorage"),
					messageListOrFallback("settings-menu.admin-panels.storage.lore",
						Arrays.asList(
								"&7type: " + storageType,
								"&7Click to cycle type"
						),
						"type", storageType)));
		}

		{
			// Whatever the admin entered through promptWand appears here unchanged; the material
			// is stored in its enum-name form.
			String wandMaterial = plugin.getConfig().getString("general.wand.material");
			String wandName = plugin.getConfig().getString("general.wand.name");
			Object[] wandPlaceholders = new Object[]{
				"material", wandMaterial,
				"name", wandName
			};
			inv.setItem(CFG_WAND,
				icon(Material.BLAZE_ROD,
					messageOrFallback("settings-menu.admin-panels.link-wand.name", "&aLink Wand"),
					messageListOrFallback("settings-menu.admin-panels.link-wand.lore",
						Arrays.asList(
								"&7material: " + wandMaterial,
								"&7name: " + wandName,
								"&7Click to edit"
						),
						wandPlaceholders)));
		}

		{
			int particleR = plugin.getConfig().getInt("gui.particlesColor.r");
			int particleG = plugin.getConfig().getInt("gui.particlesColor.g");
			int particleB = plugin.getConfig().getInt("gui.particlesColor.b");
			// The transfer color falls back channel by channel to the matching general particle
			// channel, so a partly set transferParticlesColor mixes both sources.
			int transferR = plugin.getConfig().getInt("gui.transferParticlesColor.r", particleR);
			int transferG = plugin.getConfig().getInt("gui.transferParticlesColor.g", particleG);
			int transferB = plugin.getConfig().getInt("gui.transferParticlesColor.b", particleB);
			int missingR = plugin.getConfig().getInt("gui.particlesColorMissing.r");
			int missingG = plugin.getConfig().getInt("gui.particlesColorMissing.g");
			int missingB = plugin.getConfig().getInt("gui.particlesColorMissing.b");
			Object[] particlesPlaceholders = new Object[]{
				"particles_r", particleR,
				"particles_g", particleG,
				"particles_b", particleB,
				"transfer_r", transferR,
				"transfer_g", transferG,
				"transfer_b", transferB,
				"missing_r", missingR,
				"missing_g", missingG,
				"missing_b", missingB
			};
			inv.setItem(CFG_PARTICLES,
				icon(MaterialCompat.fireworkStarIcon(),
					messageOrFallback("settings-menu.admin-panels.particles.name", "&aParticles"),
					messageListOrFallback("settings-menu.admin-panels.particles.lore",
						Arrays.asList(
								"&7particlesColor: " + particleR + "," + particleG + "," + particleB,
								"&7transferParticlesColor: " + transferR + "," + transferG + "," + transferB,
								"&7particlesColorMissing: " + missingR + "," + missingG + "," + missingB
						),
						particlesPlaceholders)));
		}

		// `BTN_BACK` is the slot `handleAdminClick` routes to closing the inventory.
		inv.setItem(BTN_BACK, icon(Material.BARRIER,
			messageOrFallback("settings-menu.buttons.back.name", "&cBack"),
			messageListOrFallback("settings-menu.buttons.back.lore", Collections.emptyList())));
	}

	/**
	 * Repaints the existing inventory in place, so a player who is viewing it sees the change
	 * without the inventory being reopened.
	 */
	private void render() {
		if (admin) renderAdmin(); else renderNode();
	}

	/**
	 * The right flag only changes behaviour in admin mode on the fuel-chest slot; every other slot
	 * ignores it.
	 */
	public void onClick(Player p, int slot, boolean right) {
		if (admin) handleAdminClick(p, slot, right); else handleNodeClick(p, slot, right);
	}

	/**
	 * Slots that match no button (panes and, when power is off, BTN_LINK_FUEL) fall through and do
	 * nothing.
	 */
	private void handleNodeClick(Player p, int slot, boolean right) {
		// Back leaves for the hopper's main menu instead of closing the inventory.
		if (slot == BTN_BACK) { HopperMainMenu.open(p, node); return; }

		if (slot == BTN_TRANSFER_MODE) {
			// Any mode other than PRIORITY switches to PRIORITY, and PRIORITY switches to AVERAGE;
			// the new mode is written to the node before render() reads it for the lore.
			node.setTransferMode(node.getTransferMode() == TransferMode.PRIORITY ? TransferMode.AVERAGE : TransferMode.PRIORITY);
			render();
			SoundCompat.playUiClick(p, 0.6f, 1.35f);
			return;
		}

		if (slot == BTN_TRUSTED) { TrustedMenu.open(p, node); return; }

		if (slot == BTN_LINK_FUEL && ImprovedHoppers.get().isPowerEnabled()) { FuelLinkMenu.open(p, node); return; }

		// The rename session is registered before the inventory closes, and the instructions are
		// sent after, so the next chat line from this player is taken as the new name.
		if (slot == BTN_RENAME) {
			RenameSessions.start(p.getUniqueId(), node);
			p.closeInventory();
			sendMessage(p, "settings-menu.messages.rename-instructions", "&aType a new name in chat. Type 'cancel' to keep current.");
			return;
		}

		// The inventory has to close so the player can type; the prompt callback later reopens a
		// fresh menu through open() whatever the input was.
		if (slot == BTN_COLOR) {
			p.closeInventory();
			String promptMessage = messageOrFallback("prompts.enter-hex-color", "&aEnter hex color (RRGGBB):");
			ChatPrompt.prompt(p, promptMessage, input -> {
				if (input != null) {
					try {
						// A leading # is removed before parsing as hexadecimal. Example: "#FF8800"
						// parses to 0xFF8800, giving r 255, g 136, b 0. Text that is not hex, or
						// too large for an int, raises NumberFormatException, which sends the
						// invalid-color message and leaves the color unchanged.
						int rgb = Integer.parseInt(input.replace("#",""),16);
						// Only the low 24 bits are kept: with more than six digits, any higher
						// digits are masked away.
						int r = (rgb>>16)&0xFF, g=(rgb>>8)&0xFF, b=rgb&0xFF;
						node.setColor(r,g,b);
					} catch (NumberFormatException ex) {
						sendMessage(p, "settings-menu.messages.invalid-color", "&cInvalid color.");
					}
				}
				// A null input (no text entered) skips the parse but still returns the player to a
				// freshly built menu.
				open(p, node);
			});
			return;
		}
	}

	/**
	 * Slots are matched in a fixed order and each match returns; a slot with no CFG_ or BTN_BACK
	 * constant does nothing.
	 */
	private void handleAdminClick(Player p, int slot, boolean right) {
		if (slot == BTN_BACK) { p.closeInventory(); return; }
		if (slot == CFG_MAX_DISTANCE) { promptMaxLinkDistance(p); return; }
		if (slot == CFG_SUCTION) { SuctionSettingsMenu.open(p); return; }
		if (slot == CFG_TRANSFER) { TransferSettingsMenu.open(p); return; }
		// One icon, three actions: left click opens the fuel chest menu, right click toggles
		// autoRefuel and repaints, and sneaking right click prompts for regenPerTick.
		if (slot == CFG_FUEL_CHEST) {
			if (right) {
				if (p.isSneaking()) {
					promptRegenPerTick(p);
				} else {
					// The toggle starts from the value the lore shows, with the older alternative
					// key as fallback, and writes only the current `autoRefuel` key.
					boolean current = ImprovedHoppers.get().getConfig().getBoolean("general.hopper.fuelchest.autoRefuel", ImprovedHoppers.get().getConfig().getBoolean("general.hopper.fuelchest.power.autoRefuelFromFuelLinks"));
					ImprovedHoppers.get().getConfig().set("general.hopper.fuelchest.autoRefuel", !current);
					ImprovedHoppers.get().saveConfig();
					render();
				}
			} else {
				FuelChestSettingsMenu.open(p);
			}
			return;
		}
		if (slot == CFG_SMELT) { SmeltSettingsMenu.open(p); return; }
		if (slot == CFG_LIMITS) { LimitsSettingsMenu.open(p); return; }
		if (slot == CFG_HOPPER_PARTICLE) { HopperParticleSettingsMenu.open(p); return; }
		if (slot == CFG_WORLDS) { WorldsSettingsMenu.open(p); return; }
		if (slot == CFG_RECIPES) { RecipesSettingsMenu.open(p); return; }
		if (slot == CFG_HOLOGRAMS) { HologramSettingsMenu.open(p); return; }
		if (slot == CFG_FUEL_VALUES) { FuelValuesSettingsMenu.open(p); return; }
		if (slot == CFG_PARTICLES) { ParticlesSettingsMenu.open(p); return; }
		if (slot == CFG_WAND) { promptWand(p); return; }
		// Each click moves storage.type one step through the cycle and saves immediately; only the
		// stored setting changes here, and the repaint shows the new value.
		if (slot == CFG_STORAGE) {
			// An absent key counts as "yaml", so the first click on an unset type writes "sqlite".
			String type = ImprovedHoppers.get().getConfig().getString("storage.type", "yaml");
			String next = nextStorageType(type);
			ImprovedHoppers.get().getConfig().set("storage.type", next);
			ImprovedHoppers.get().saveConfig();
			render();
			return;
		}
	}

	/**
	 * Cycle yaml → sqlite → h2 → mysql → yaml. Input is trimmed and lower-cased first, so " SQLite
	 * " gives "h2"; "mysql", null and any unrecognised value all give "yaml".
	 */
	private String nextStorageType(String current) {
		String normalized = current == null ? "yaml" : current.trim().toLowerCase();
		switch (normalized) {
			case "yaml": return "sqlite";
			case "sqlite": return "h2";
			case "h2": return "mysql";
			default: return "yaml";
		}
	}

	/**
	 * One prompt handles four settings, distinguished by the text typed: "owner", "check <n>",
	 * "default <n>", or a plain number for maxLinkDistance.
	 */
	private void promptMaxLinkDistance(Player p) {
		p.closeInventory();
		ImprovedHoppers plugin = ImprovedHoppers.get();
		String promptMessage = messageOrFallback("prompts.configure-max-link-distance",
			"&aEnter new maxLinkDistance or 'default <value>'. Type 'owner' to toggle requireOwnerOnline or 'check <ticks>' to set nodeCheckTicks:");
		// Whether the input is used, invalid or null, the callback ends by reopening the admin
		// panel.
		ChatPrompt.prompt(p, promptMessage, input -> {
			if (input != null) {
				String trimmed = input.trim();
				try {
					// "owner" is matched case-insensitively and takes no number; it flips the
					// value that isRequireOwnerOnline currently reports.
					if (trimmed.equalsIgnoreCase("owner")) {
						boolean cur = plugin.isRequireOwnerOnline();
						plugin.getConfig().set("general.requireOwnerOnline", !cur);
					} else if (trimmed.toLowerCase().startsWith("check ")) {
						int val = Integer.parseInt(trimmed.substring("check ".length()).trim());
						plugin.getConfig().set("general.nodeCheckTicks", val);
					} else if (trimmed.toLowerCase().startsWith("default ")) {
						int val = Integer.parseInt(trimmed.substring("default ".length()).trim());
						plugin.getConfig().set("general.defaultLinkDistance", val);
					} else {
						int val = Integer.parseInt(trimmed);
						plugin.getConfig().set("general.maxLinkDistance", val);
					}
					// Saving and refreshing cached values run only after a successful set; a parse
					// failure skips both, so nothing is saved.
					plugin.saveConfig();
					plugin.refreshCachedConfigValues();
				} catch (NumberFormatException e) {
					sendMessage(p, "settings-menu.messages.invalid-number", "&cInvalid number.");
				}
			}
			openAdmin(p);
		});
	}

	/**
	 * Reached by sneaking right click on the fuel chest icon; it writes only the current
	 * regenPerTick key, which the fuel chest lore reads first.
	 */
	private void promptRegenPerTick(Player p) {
		p.closeInventory();
		String promptMessage = messageOrFallback("prompts.configure-regen-per-tick", "&aEnter new regenPerTick:");
		ChatPrompt.prompt(p, promptMessage, input -> {
			if (input != null) {
				try {
					int val = Integer.parseInt(input.trim());
					ImprovedHoppers.get().getConfig().set("general.hopper.fuelchest.regenPerTick", val);
					ImprovedHoppers.get().saveConfig();
				} catch (NumberFormatException e) {
					sendMessage(p, "settings-menu.messages.invalid-number", "&cInvalid number.");
				}
			}
			// The panel is reopened in all cases, so after a successful input the new regenPerTick
			// is visible straight away.
			openAdmin(p);
		});
	}

	/**
	 * One prompt sets either the wand material or the wand name, depending on whether the input
	 * names a material.
	 */
	private void promptWand(Player p) {
		p.closeInventory();
		String promptMessage = messageOrFallback("prompts.configure-wand", "&aEnter wand material or name:");
		ChatPrompt.prompt(p, promptMessage, input -> {
			if (input != null) {
				String trimmed = input.trim();
				// A match for a material is tried first, so input that names a material, such as
				// "blaze_rod", always sets the material and can never become the wand name.
				Material mat = Material.matchMaterial(trimmed.toUpperCase());
				if (mat != null) {
					ImprovedHoppers.get().getConfig().set("general.wand.material", mat.name());
					sendMessage(p, "settings-menu.messages.wand-material-set", "&aSet wand material to &f" + mat.name(), "material", mat.name());
				} else if (!trimmed.isEmpty()) {
					ImprovedHoppers.get().getConfig().set("general.wand.name", trimmed);
					sendMessage(p, "settings-menu.messages.wand-name-set", "&aSet wand name to &f" + trimmed, "name", trimmed);
				}
				ImprovedHoppers.get().saveConfig();
			}
			openAdmin(p);
		});
	}

	/**
	 * Returns the message at path, or the colored fallback if the service is absent, the path is
	 * blank, or the lookup gives null or whitespace; a null fallback gives "". Placeholders are
	 * name/value pairs in alternating order.
	 */
	private String messageOrFallback(String path, String fallback, Object... placeholders) {
		if (messages != null && path != null && !path.trim().isEmpty()) {
			// With no placeholders the one-argument lookup is used, so messages without
			// placeholders do not go through placeholder substitution.
			String value = placeholders != null && placeholders.length != 0
				? messages.get(path, placeholders)
				: messages.get(path);
			if (value != null && !value.trim().isEmpty()) {
				return value;
			}
		}
		if (fallback == null) {
			return "";
		}
		return Text.color(fallback);
	}

	/**
	 * List version of messageOrFallback: an empty list from the service is treated as missing, so
	 * the fallback lines (colored) are used; with no usable fallback the result is an empty list,
	 * never null.
	 */
	private List<String> messageListOrFallback(String path, List<String> fallback, Object... placeholders) {
		if (messages != null && path != null && !path.trim().isEmpty()) {
			List<String> list = placeholders != null && placeholders.length != 0
				? messages.getList(path, placeholders)
				: messages.getList(path);
			if (list != null && !list.isEmpty()) {
				return list;
			}
		}
		if (fallback != null && !fallback.isEmpty()) {
			return fallback.stream().map(Text::color).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Sends nothing when the resolved text is blank, so setting a message to whitespace in the
	 * message file suppresses it unless a fallback exists.
	 */
	private void sendMessage(Player player, String path, String fallback, Object... placeholders) {
		if (player == null) {
			return;
		}
		String value = messageOrFallback(path, fallback, placeholders);
		if (value != null && !value.trim().isEmpty()) {
			player.sendMessage(value);
		}
	}

	/**
	 * Gives filler panes a single-space name so hovering shows no item name; the template is
	 * cloned first because it is a shared static.
	 */
	private ItemStack pane(ItemStack base) {
		ItemStack it = base.clone(); ItemMeta im = it.getItemMeta(); im.setDisplayName(" "); it.setItemMeta(im); return it;
	}

	/**
	 * Convenience form that wraps the material in a new single-item stack.
	 */
	private ItemStack icon(Material mat, String name, List<String> lore) {
		return icon(new ItemStack(mat), name, lore);
	}

	/**
	 * Clones the base so templates returned by MaterialCompat are not modified. Name and every
	 * lore line are passed through Text.color; an empty or null lore explicitly sets an empty
	 * list. If the stack has no meta, it is returned unchanged.
	 */
	private ItemStack icon(ItemStack base, String name, List<String> lore) {
		ItemStack it = base.clone(); ItemMeta im = it.getItemMeta(); if (im!=null) { im.setDisplayName(Text.color(name)); if (lore!=null && !lore.isEmpty()) im.setLore(lore.stream().map(Text::color).collect(Collectors.toList())); else im.setLore(Collections.emptyList()); it.setItemMeta(im);} return it;
	}
}
