/*
 * Builds and recognizes the plugin's special items: a link wand, a remote controller that
 * remembers one hopper block, and bottles that hold an experience amount. Each item is marked by a
 * keyed byte or string value that is written to its ItemMeta through the plugin's NMS adapter.
 * Display names and lore come from the message service when it returns something, and otherwise
 * from hard-coded colored fallbacks. setRemoteTarget stores a world UID and block coordinates as
 * text, getRemoteTarget parses that text back, and applyRemoteLore rebuilds the lore on every
 * change. The tag helpers do nothing, or report the tag as absent, when there is no plugin
 * instance or adapter.
 */
package net.norvolio.improvedhoppers.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.LocationKey;
import net.norvolio.improvedhoppers.nms.NmsAdapter;
import net.norvolio.improvedhoppers.nms.PluginKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Items {
    private Items(){}

    /**
     * Uses the running plugin's key factory when ImprovedHoppers.get() returns an instance.
     * Otherwise it builds the key under the fixed "improvedhoppers" namespace, so tag checks can
     * still form a key without the instance.
     */
    private static PluginKey key(String path){
        ImprovedHoppers plugin = ImprovedHoppers.get();
        if (plugin != null){
            return plugin.namespacedKey(path);
        }
        return PluginKey.of("improvedhoppers", path);
    }

    private static PluginKey linkWandKey(){ return key("link_wand"); }
    private static PluginKey remoteKey(){ return key("remote_controller"); }
    private static PluginKey remoteTargetKey(){ return key("remote_target"); }
    private static PluginKey experienceBottleKey(){ return key("experience_bottle"); }

    public static ItemStack linkWand(){
        // A missing material name reads as BLAZE_ROD; an unknown one yields null from
        // matchMaterial and falls back to a blaze rod.
        Material mat = Material.matchMaterial(ImprovedHoppers.get().getConfig().getString("general.wand.material", "BLAZE_ROD"));
        if (mat == null) mat = Material.BLAZE_ROD;
        // The tag is written only when the stack has meta and an adapter is available. Without an
        // adapter the wand carries no tag, and isLinkWand will report false for it.
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null){
            meta.setDisplayName(Text.color(ImprovedHoppers.get().getConfig().getString("general.wand.name")));
            setByte(meta, linkWandKey(), (byte)1);
            it.setItemMeta(meta);
        }
        return it;
    }

    /**
     * Only the presence of the tag counts, not its byte value, material or name. Renaming the item
     * or changing the configured material does not stop older wands from being recognized.
     */
    public static boolean isLinkWand(ItemStack it){
        if (it == null) return false;
        ItemMeta m = it.getItemMeta();
        return m != null && hasByte(m, linkWandKey());
    }

    /**
     * Always a nether star. Passing a null target to applyRemoteLore gives a fresh controller the
     * base lore plus the "no target" lines.
     */
    public static ItemStack remoteController(){
        ItemStack it = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = it.getItemMeta();
        if (meta != null){
            MessageService messages = messageService();
            String displayName = messages != null ? messages.get("items.remote-controller.name") : null;
            if (displayName == null){
                displayName = Text.color("&dRemote Controller");
            }
            meta.setDisplayName(displayName);
            setByte(meta, remoteKey(), (byte)1);
            applyRemoteLore(meta, null);
            it.setItemMeta(meta);
        }
        return it;
    }

    public static boolean isRemoteController(ItemStack it){
        if (it == null) return false;
        ItemMeta m = it.getItemMeta();
        return m != null && hasByte(m, remoteKey());
    }

    /**
     * A null location removes the stored target and resets the lore to the no-target form.
     * Otherwise it stores the block coordinates and rebuilds the lore to describe the selected
     * block.
     */
    public static void setRemoteTarget(ItemStack it, Location loc){
        if (it == null) return;
        ItemMeta meta = it.getItemMeta();
        if (meta == null) return;
        if (loc == null){
            remove(meta, remoteTargetKey());
            applyRemoteLore(meta, null);
        } else {
            // Stored as "<worldUid>:<x>,<y>,<z>"
            String s = loc.getWorld().getUID() + ":" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
            setString(meta, remoteTargetKey(), s);
            applyRemoteLore(meta, loc);
        }
        // getItemMeta hands out a copy, so no change reaches the stack until the meta is written
        // back here.
        it.setItemMeta(meta);
    }

    /**
     * Checks only that the text exists. getRemoteTarget can still return null for this item, for
     * example when the stored world is not loaded or the text does not parse.
     */
    public static boolean hasRemoteTarget(ItemStack it){
        if (it == null) return false;
        ItemMeta m = it.getItemMeta();
        if (m == null) return false;
        return hasString(m, remoteTargetKey());
    }

    /**
     * Negative amounts are clamped, so -5 is stored as "0". The amount is kept as decimal text
     * under its own key, and the "xp" placeholder feeds both the localized name and the lore.
     */
    public static ItemStack createExperienceBottle(int experience){
        ItemStack base = MaterialCompat.experienceBottleIcon();
        ItemStack it = base.clone();
        ItemMeta meta = it.getItemMeta();
        if (meta != null){
            int value = Math.max(0, experience);
            setString(meta, experienceBottleKey(), Integer.toString(value));
            MessageService messages = messageService();
            Map<String, Object> placeholders = new HashMap<>();
            placeholders.put("xp", value);
            String displayName = messages != null ? messages.get("items.experience-bottle.name", placeholders) : null;
            if (displayName == null){
                displayName = Text.color("&dStored Experience (&b" + value + "&d)");
            }
            meta.setDisplayName(displayName);
            List<String> lore = messages != null ? messages.getList("items.experience-bottle.lore", placeholders) : Collections.emptyList();
            // An empty localized list falls back to two built-in lines that show the amount.
            if (lore.isEmpty()){
                lore = Arrays.asList(
                        Text.color("&7Contains &b" + value + " &7experience points."),
                        Text.color("&7Throw to redeem the stored XP.")
                );
            }
            meta.setLore(lore);
            it.setItemMeta(meta);
        }
        return it;
    }

    public static Integer getExperienceBottleValue(ItemStack it){
        if (it == null) return null;
        return getExperienceBottleValue(it.getItemMeta());
    }

    /**
     * Returns null when the tag is missing or is not a valid int. For example, "abc" or
     * "3000000000" overflows parseInt and yields null. A stored negative such as "-7" reads back
     * as 0.
     */
    public static Integer getExperienceBottleValue(ItemMeta meta){
        if (meta == null) return null;
        String value = getString(meta, experienceBottleKey());
        if (value == null) return null;
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored){
            return null;
        }
    }

    /**
     * Rebuilds the lore from scratch on each call. It adds the base lines, then either the
     * no-target lines or a "selected hopper" section. Null or blank lines are dropped on the way,
     * and each message has a built-in fallback when the service returns nothing.
     */
    private static void applyRemoteLore(ItemMeta meta, Location loc){
        if (meta == null) return;
        MessageService messages = messageService();
        List<String> lore = new ArrayList<>();
        List<String> baseLore = messages != null ? messages.getList("items.remote-controller.lore.base") : Collections.emptyList();
        if (baseLore.isEmpty()){
            baseLore = Arrays.asList(
                    Text.color("&7Right-click a hopper to set the target."),
                    Text.color("&7Left-click to open the selected hopper remotely."),
                    Text.color("&7Sneak while using to manage it."),
                    Text.color("&7Right-click air to browse your network.")
            );
        }
        addLoreLines(lore, baseLore);
        if (loc == null){
            List<String> noTargetLore = messages != null ? messages.getList("items.remote-controller.lore.no-target") : Collections.emptyList();
            if (noTargetLore.isEmpty()){
                noTargetLore = Arrays.asList(Text.color("&8Target details will appear here once selected."));
            }
            addLoreLines(lore, noTargetLore);
        } else {
            // If the location cannot be reduced to a block location, the method returns before
            // setLore, so the meta keeps whatever lore it had.
            Location target = LocationUtils.blockLocation(loc);
            if (target == null) return;
            ImprovedHoppers plugin = ImprovedHoppers.get();
            // The node's custom name replaces the coordinates when it is not blank. A node named
            // "Farm" at 10,64,-3 shows "Farm" plus a separate coords line. An unnamed node shows
            // "10,64,-3" as the target and gets no coords line.
            HopperNode node = plugin.getNodes().get(LocationKey.of(target));
            String coords = target.getBlockX() + "," + target.getBlockY() + "," + target.getBlockZ();
            String name = node != null ? node.getName() : null;
            boolean hasCustomName = name != null && !name.trim().isEmpty();
            String display = hasCustomName ? name : coords;
            String worldName = target.getWorld() != null ? target.getWorld().getName() : null;
            Map<String, Object> placeholders = new HashMap<>();
            placeholders.put("target", display);
            placeholders.put("coords", coords);
            placeholders.put("world", worldName != null ? worldName : "");
            String header = messages != null ? messages.get("items.remote-controller.lore.selected.header") : null;
            if (header == null){
                header = Text.color("&8Selected Hopper:");
            }
            addLoreLine(lore, header);
            String targetLine = messages != null ? messages.get("items.remote-controller.lore.selected.target", placeholders) : null;
            if (targetLine == null){
                targetLine = Text.color("&7Target: &f" + display);
            }
            addLoreLine(lore, targetLine);
            if (hasCustomName){
                String coordsLine = messages != null ? messages.get("items.remote-controller.lore.selected.coords", placeholders) : null;
                if (coordsLine == null){
                    coordsLine = Text.color("&7Coords: &f" + coords);
                }
                addLoreLine(lore, coordsLine);
            }
            // The world line is added only for a non-blank world name. The "world" placeholder
            // still gets an empty string so the templates always have a value for it.
            if (worldName != null && !worldName.trim().isEmpty()){
                String worldLine = messages != null ? messages.get("items.remote-controller.lore.selected.world", placeholders) : null;
                if (worldLine == null){
                    worldLine = Text.color("&7World: &f" + worldName);
                }
                addLoreLine(lore, worldLine);
            }
        }
        // An empty list is turned into null so the item ends up with no lore at all rather than an
        // empty lore list.
        meta.setLore(lore.isEmpty() ? null : lore);
    }

    /**
     * A null result makes every caller fall back to its built-in text.
     */
    private static MessageService messageService(){
        ImprovedHoppers plugin = ImprovedHoppers.get();
        return plugin != null ? plugin.getMessageService() : null;
    }

    private static void addLoreLines(List<String> lore, List<String> lines){
        if (lore == null || lines == null) return;
        for (String line : lines){
            addLoreLine(lore, line);
        }
    }

    /**
     * Skips null and whitespace-only lines, so setting a message entry to blank text removes that
     * line from the lore.
     */
    private static void addLoreLine(List<String> lore, String line){
        if (lore == null || line == null) return;
        if (line.trim().isEmpty()) return;
        lore.add(line);
    }

    private static NmsAdapter adapter(){
        ImprovedHoppers plugin = ImprovedHoppers.get();
        return plugin != null ? plugin.getNmsAdapter() : null;
    }

    /**
     * This and the tag helpers below check their inputs and the adapter. When any of them is
     * missing, a write does nothing and a read reports the tag as absent (false or null).
     */
    private static void setByte(ItemMeta meta, PluginKey key, byte value){
        NmsAdapter adapter = adapter();
        if (meta == null || key == null || adapter == null) return;
        adapter.setByte(meta, key, value);
    }

    private static boolean hasByte(ItemMeta meta, PluginKey key){
        NmsAdapter adapter = adapter();
        return meta != null && key != null && adapter != null && adapter.hasByte(meta, key);
    }

    private static void setString(ItemMeta meta, PluginKey key, String value){
        NmsAdapter adapter = adapter();
        if (meta == null || key == null || adapter == null) return;
        adapter.setString(meta, key, value);
    }

    /**
     * A tag counts as present when the adapter returns any non-null string for the key.
     */
    private static boolean hasString(ItemMeta meta, PluginKey key){
        NmsAdapter adapter = adapter();
        if (meta == null || key == null || adapter == null) return false;
        return adapter.getString(meta, key) != null;
    }

    private static String getString(ItemMeta meta, PluginKey key){
        NmsAdapter adapter = adapter();
        if (meta == null || key == null || adapter == null) return null;
        return adapter.getString(meta, key);
    }

    private static void remove(ItemMeta meta, PluginKey key){
        NmsAdapter adapter = adapter();
        if (meta == null || key == null || adapter == null) return;
        adapter.remove(meta, key);
    }

    /**
     * Returns null when the tag is missing or the text does not have exactly one ":" and three
     * comma-separated ints. It also returns null when the UUID is invalid or the world is not
     * loaded. Any exception thrown while parsing is also turned into null.
     */
    public static Location getRemoteTarget(ItemStack it){
        if (it == null) return null;
        ItemMeta m = it.getItemMeta();
        if (m == null) return null;
        String s = getString(m, remoteTargetKey());
        if (s == null) return null;
        try {
            // A UUID uses hyphens and no colons, so a well-formed value splits into exactly the
            // world id and the coordinate list.
            String[] parts = s.split(":");
            if (parts.length != 2) return null;
            UUID worldId = UUID.fromString(parts[0]);
            World w = Bukkit.getWorld(worldId);
            if (w == null) return null;
            String[] coords = parts[1].split(",");
            if (coords.length != 3) return null;
            int x = Integer.parseInt(coords[0]);
            int y = Integer.parseInt(coords[1]);
            int z = Integer.parseInt(coords[2]);
            // The returned location sits at the block's integer corner, for example (10.0, 64.0,
            // -3.0), with no centering.
            return new Location(w, x, y, z);
        } catch (Exception ignored){
            return null;
        }
    }
}
