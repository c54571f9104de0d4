/*
 * Looks up material names once, when the class loads, so one build can pick whichever material
 * exists on servers whose Material enum uses different names. Fields stay null for names the
 * server does not know. Each icon method tries its candidates in a fixed order and ends with a
 * constant referenced directly as its last fallback. Colored panes and dyes first try the
 * per-color material name and then fall back to a shared older material carrying a data value.
 */
package net.norvolio.improvedhoppers.util;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class MaterialCompat {
    private MaterialCompat(){}

    /**
     * Material.matchMaterial returns null for an unknown name, which is what leaves an absent
     * material as a null field.
     */
    private static Material match(String name){
        return Material.matchMaterial(name);
    }

    private static final Material BLAST_FURNACE = match("BLAST_FURNACE");
    private static final Material SMOKER = match("SMOKER");
    private static final Material BARREL = match("BARREL");
    private static final Material TRAPPED_CHEST = match("TRAPPED_CHEST");
    private static final Material CHEST = match("CHEST");

    /**
     * Older names such as INK_SACK, THIN_GLASS or SKULL_ITEM resolve only on servers that still
     * use them. They serve as fallbacks behind the newer names.
     */
    private static final Material INK_SACK = match("INK_SACK");
    private static final Material LEGACY_STAINED_PANE = match("STAINED_GLASS_PANE");
    private static final Material THIN_GLASS = match("THIN_GLASS");
    private static final Material IRON_BARS = match("IRON_BARS");
    private static final Material IRON_FENCE = match("IRON_FENCE");
    private static final Material FENCE = match("FENCE");

    private static final Material COMPARATOR = match("COMPARATOR");
    private static final Material REDSTONE_COMPARATOR = match("REDSTONE_COMPARATOR");
    private static final Material REPEATER = match("REPEATER");

    private static final Material WRITABLE_BOOK = match("WRITABLE_BOOK");
    private static final Material BOOK_AND_QUILL = match("BOOK_AND_QUILL");
    private static final Material WRITTEN_BOOK = match("WRITTEN_BOOK");

    private static final Material REDSTONE_TORCH = match("REDSTONE_TORCH");
    private static final Material REDSTONE_TORCH_ON = match("REDSTONE_TORCH_ON");
    private static final Material REDSTONE_TORCH_OFF = match("REDSTONE_TORCH_OFF");

    private static final Material PLAYER_HEAD = match("PLAYER_HEAD");
    private static final Material SKULL_ITEM = match("SKULL_ITEM");

    private static final Material OAK_SIGN = match("OAK_SIGN");
    private static final Material SIGN = match("SIGN");
    private static final Material WALL_SIGN = match("WALL_SIGN");

    private static final Material CRAFTING_TABLE = match("CRAFTING_TABLE");
    private static final Material WORKBENCH = match("WORKBENCH");

    private static final Material GRASS_BLOCK = match("GRASS_BLOCK");
    private static final Material GRASS = match("GRASS");

    private static final Material FIREWORK_STAR = match("FIREWORK_STAR");
    private static final Material FIREWORK_CHARGE = match("FIREWORK_CHARGE");

    private static final Material END_CRYSTAL = match("END_CRYSTAL");
    private static final Material NETHER_STAR = match("NETHER_STAR");
    private static final Material EXPERIENCE_BOTTLE = match("EXPERIENCE_BOTTLE");
    private static final Material EXP_BOTTLE = match("EXP_BOTTLE");

    /**
     * Returns the fallback unchanged when the material does not exist, even if that fallback is
     * null.
     */
    public static Material blastFurnaceOr(Material fallback){
        return BLAST_FURNACE != null ? BLAST_FURNACE : fallback;
    }

    public static boolean isBlastFurnace(Material material){
        // The null check matters: without it, isBlastFurnace(null) would be true on a server that
        // lacks the material, because both sides would be null.
        return BLAST_FURNACE != null && material == BLAST_FURNACE;
    }

    public static Material smokerOr(Material fallback){
        return SMOKER != null ? SMOKER : fallback;
    }

    public static boolean isSmoker(Material material){
        return SMOKER != null && material == SMOKER;
    }

    /**
     * Prefers a barrel, then a trapped chest, then a chest. The last line returns Material.CHEST
     * directly if the name lookup ever failed.
     */
    public static Material barrelIconMaterial(){
        if (BARREL != null) return BARREL;
        if (TRAPPED_CHEST != null) return TRAPPED_CHEST;
        if (CHEST != null) return CHEST;
        return Material.CHEST;
    }

    /**
     * For RED it first tries "RED_STAINED_GLASS_PANE". If that is missing it uses the shared
     * stained pane with the wool data value as durability. After that it uses uncolored thin
     * glass, and finally a GLASS block.
     */
    public static ItemStack coloredPane(DyeColor color){
        ItemStack modern = tryModernPane(color);
        if (modern != null) return modern;

        if (LEGACY_STAINED_PANE != null){
            ItemStack it = new ItemStack(LEGACY_STAINED_PANE);
            // On the shared pane the color exists only as this data value. Without it the pane
            // would take the material's default look.
            it.setDurability(color.getWoolData());
            return it;
        }

        if (THIN_GLASS != null){
            return new ItemStack(THIN_GLASS);
        }
        return new ItemStack(Material.GLASS);
    }

    private static ItemStack tryModernPane(DyeColor color){
        String suffix = "_STAINED_GLASS_PANE";
        String name = color.name() + suffix;
        Material material = match(name);
        if (material == null) return null;
        return new ItemStack(material);
    }

    /**
     * For BLUE it tries "BLUE_DYE" first, then the shared ink sack with the dye data value. If
     * neither exists it returns stone, so the caller always gets an item.
     */
    public static ItemStack dye(DyeColor color){
        ItemStack modern = tryModernDye(color);
        if (modern != null) return modern;

        if (INK_SACK != null){
            ItemStack it = new ItemStack(INK_SACK);
            it.setDurability(color.getDyeData());
            return it;
        }
        return new ItemStack(Material.STONE);
    }

    private static ItemStack tryModernDye(DyeColor color){
        String materialName = color.name() + "_DYE";
        Material material = match(materialName);
        if (material == null) return null;
        return new ItemStack(material);
    }

    /**
     * Falls back to a repeater when no comparator name resolves, and to stone when no candidate
     * exists at all.
     */
    public static ItemStack comparatorIcon(){
        if (COMPARATOR != null) return new ItemStack(COMPARATOR);
        if (REDSTONE_COMPARATOR != null) return new ItemStack(REDSTONE_COMPARATOR);
        if (REPEATER != null) return new ItemStack(REPEATER);
        return new ItemStack(Material.STONE);
    }

    /**
     * Createexperience bottles start from this icon. A glass bottle is the last resort when
     * neither bottle name exists.
     */
    public static ItemStack experienceBottleIcon(){
        if (EXPERIENCE_BOTTLE != null) return new ItemStack(EXPERIENCE_BOTTLE);
        if (EXP_BOTTLE != null) return new ItemStack(EXP_BOTTLE);
        return new ItemStack(Material.GLASS_BOTTLE);
    }

    /**
     * Uses REDSTONE dust when none of the torch names resolves.
     */
    public static ItemStack redstoneTorchIcon(){
        Material material = redstoneTorchLikeMaterial();
        return new ItemStack(material != null ? material : Material.REDSTONE);
    }

    /**
     * Tries the lit torch name before the unlit one. Returns null rather than a fallback, and
     * redstoneTorchIcon turns that null into dust.
     */
    private static Material redstoneTorchLikeMaterial(){
        if (REDSTONE_TORCH != null) return REDSTONE_TORCH;
        if (REDSTONE_TORCH_ON != null) return REDSTONE_TORCH_ON;
        if (REDSTONE_TORCH_OFF != null) return REDSTONE_TORCH_OFF;
        return null;
    }

    public static ItemStack writableBookIcon(){
        if (WRITABLE_BOOK != null) return new ItemStack(WRITABLE_BOOK);
        if (BOOK_AND_QUILL != null) return new ItemStack(BOOK_AND_QUILL);
        if (WRITTEN_BOOK != null) return new ItemStack(WRITTEN_BOOK);
        return new ItemStack(Material.BOOK);
    }

    /**
     * Prefers a real player-head material, then the skull item with data value 3. If neither
     * resolves it falls back to paper.
     */
    public static ItemStack playerHeadItem(){
        if (PLAYER_HEAD != null) return new ItemStack(PLAYER_HEAD);
        if (SKULL_ITEM != null){
            ItemStack it = new ItemStack(SKULL_ITEM);
            // Legacy skull item data value 3 is the player head
            it.setDurability((short) 3);
            return it;
        }
        // Unlike the cached fields, "PLAYER_SKULL" is looked up on every call that gets this far.
        Material legacy = match("PLAYER_SKULL");
        if (legacy != null) return new ItemStack(legacy);
        return new ItemStack(Material.PAPER);
    }

    /**
     * When OAK_SIGN is missing it tries the generic sign and then the wall sign, with paper as the
     * last fallback.
     */
    public static ItemStack signIcon(){
        if (OAK_SIGN != null) return new ItemStack(OAK_SIGN);
        if (SIGN != null) return new ItemStack(SIGN);
        if (WALL_SIGN != null) return new ItemStack(WALL_SIGN);
        return new ItemStack(Material.PAPER);
    }

    public static ItemStack craftingTableIcon(){
        if (CRAFTING_TABLE != null) return new ItemStack(CRAFTING_TABLE);
        if (WORKBENCH != null) return new ItemStack(WORKBENCH);
        return new ItemStack(Material.BOOK);
    }

    /**
     * "GRASS_PATH" is tried at call time, when neither grass name resolves, before falling back to
     * dirt.
     */
    public static ItemStack grassBlockIcon(){
        if (GRASS_BLOCK != null) return new ItemStack(GRASS_BLOCK);
        if (GRASS != null) return new ItemStack(GRASS);
        Material dirtPath = match("GRASS_PATH");
        if (dirtPath != null) return new ItemStack(dirtPath);
        return new ItemStack(Material.DIRT);
    }

    public static ItemStack fireworkStarIcon(){
        if (FIREWORK_STAR != null) return new ItemStack(FIREWORK_STAR);
        if (FIREWORK_CHARGE != null) return new ItemStack(FIREWORK_CHARGE);
        return new ItemStack(Material.GUNPOWDER);
    }

    public static ItemStack endCrystalIcon(){
        if (END_CRYSTAL != null) return new ItemStack(END_CRYSTAL);
        if (NETHER_STAR != null) return new ItemStack(NETHER_STAR);
        return new ItemStack(Material.GLASS);
    }

    /**
     * Returns a Material rather than a stack. It ends on IRON_BLOCK, so callers never receive
     * null.
     */
    public static Material ironBarsLikeMaterial(){
        if (IRON_BARS != null) return IRON_BARS;
        if (IRON_FENCE != null) return IRON_FENCE;
        if (FENCE != null) return FENCE;
        return Material.IRON_BLOCK;
    }
}
