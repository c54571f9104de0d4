/*
 * Shows a three-row chest menu that changes the type of one link: the entry at a given index in a
 * hopper node's link list for a given material. open builds the menu and shows it to the player,
 * with its title and button text taken from the MessageService where set and from built-in
 * defaults otherwise. onClick maps the clicked slot to a LinkType and checks the link's
 * destination against it. It then puts a retyped copy of the link in the same list slot, records
 * undo and redo actions for the change, and reopens LinkDetailMenu.
 */
package net.norvolio.improvedhoppers.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.norvolio.improvedhoppers.ImprovedHoppers;
import net.norvolio.improvedhoppers.history.ActionHistory;
import net.norvolio.improvedhoppers.model.HopperNode;
import net.norvolio.improvedhoppers.model.Link;
import net.norvolio.improvedhoppers.model.LinkType;
import net.norvolio.improvedhoppers.util.MaterialCompat;
import net.norvolio.improvedhoppers.util.MessageService;
import net.norvolio.improvedhoppers.util.SoundCompat;
import net.norvolio.improvedhoppers.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ChangeTypeMenu implements InventoryHolder {
  /**
   * These three fields name the edited link: position index in the node's list for material. The
   * index is checked again on each click because the list can change while the menu is open.
   */
  private final HopperNode node; private final Material material; private final int index;
  /**
   * 27 slots are three rows of nine, so 11, 13 and 15 are columns three, five and seven of the
   * middle row, and 26 is the bottom-right corner.
   */
  private static final int SIZE = 27; // 3 rows
  private static final int BTN_STORAGE = 11; // left
  private static final int BTN_FUEL = 13;    // center
  private static final int BTN_VOID = 15;    // right
  private static final int BTN_BACK = 26;
  private static final String DEFAULT_TITLE_SUFFIX = Text.color("&7- &9Change Link Type");
  private static final String DEFAULT_STORAGE_NAME = Text.color("&6Storage Link");
  private static final String DEFAULT_FUEL_NAME = Text.color("&6Fuel Chest Link");
  private static final String DEFAULT_VOID_NAME = Text.color("&cVoid Link");
  private static final String DEFAULT_BACK_NAME = Text.color("&cBack");
  private static final List<String> DEFAULT_SELECT_LORE = Collections.singletonList(Text.color("&7Click to select"));
  /**
   * One shared template; pane() clones it for each slot so the shared stack is never altered.
   */
  private static final ItemStack BLUE_PANE = MaterialCompat.coloredPane(DyeColor.BLUE);

  private final MessageService messages;
  private final Inventory inv;

  /**
   * The title is the base title and the suffix joined by one space. The base title comes from
   * "shared.gui-title", or else the config or a built-in name; the suffix comes from
   * "change-type-menu.title" or else the default, and a blank value counts as unset.
   */
  private ChangeTypeMenu(HopperNode node, Material material, int index){
    this.node = node;
    this.material = material;
    this.index = index;
    this.messages = ImprovedHoppers.get().getMessageService();
    String baseTitle = messages != null ? messages.get("shared.gui-title") : null;
    if (baseTitle == null || baseTitle.trim().isEmpty()){
      baseTitle = defaultBaseTitle();
    }
    String suffix = message("change-type-menu.title");
    if (suffix == null || suffix.trim().isEmpty()){
      suffix = DEFAULT_TITLE_SUFFIX;
    }
    String title = baseTitle;
    if (title == null || title.trim().isEmpty()){
      title = suffix;
    } else if (suffix != null && !suffix.trim().isEmpty()){
      title = baseTitle + " " + suffix;
    }
    // Passing this as holder lets getInventory().getHolder() lead back to this menu and its node,
    // material and index.
    this.inv = Bukkit.createInventory(this, SIZE, title);
    render();
  }

  public static void open(Player p, HopperNode node, Material material, int index){
    ChangeTypeMenu m = new ChangeTypeMenu(node, material, index);
    p.openInventory(m.getInventory());
    SoundCompat.playUiClick(p, 0.6f, 1.35f);
  }

  @Override public Inventory getInventory(){ return inv; }

  /**
   * Fills all 27 slots with panes, then overwrites the four button slots. The three type buttons
   * fall back to the "Click to select" lore; Back has no default lore.
   */
  private void render(){
    for (int i=0;i<SIZE;i++) inv.setItem(i, pane(BLUE_PANE));
    inv.setItem(BTN_STORAGE, icon(Material.CHEST,
        messageOrDefault("change-type-menu.buttons.storage-link.name", DEFAULT_STORAGE_NAME),
        messageListOrDefault("change-type-menu.buttons.storage-link.lore", DEFAULT_SELECT_LORE)));
    inv.setItem(BTN_FUEL, icon(Material.COAL,
        messageOrDefault("change-type-menu.buttons.fuel-link.name", DEFAULT_FUEL_NAME),
        messageListOrDefault("change-type-menu.buttons.fuel-link.lore", DEFAULT_SELECT_LORE)));
    inv.setItem(BTN_VOID, icon(Material.BARRIER,
        messageOrDefault("change-type-menu.buttons.void-link.name", DEFAULT_VOID_NAME),
        messageListOrDefault("change-type-menu.buttons.void-link.lore", DEFAULT_SELECT_LORE)));
    inv.setItem(BTN_BACK, icon(Material.BARRIER,
        messageOrDefault("change-type-menu.buttons.back.name", DEFAULT_BACK_NAME),
        messageListOrDefault("change-type-menu.buttons.back.lore", Collections.emptyList())));
  }

  public void onClick(Player p, int slot){
    // A material with no list gets a fresh empty list that is not stored in the map, so any
    // non-negative index is out of range below. The list is taken on each click rather than kept
    // from when the menu opened.
    List<Link> links = node.getFilters().getOrDefault(material, new ArrayList<>());
    if (index >= links.size()) {
      // Out of range, just go back to detail menu
      LinkDetailMenu.open(p, node, material, index);
      return;
    }
    Link original = links.get(index);
    // Only the three type buttons set newType; Back returns at once.
    LinkType newType = null;
    if (slot == BTN_BACK) {
      LinkDetailMenu.open(p, node, material, index);
      return;
    } else if (slot == BTN_STORAGE) {
      newType = LinkType.STORAGE;
    } else if (slot == BTN_FUEL) {
      newType = LinkType.FUEL;
    } else if (slot == BTN_VOID) {
      newType = LinkType.VOID;
    }
    // Pane clicks end here without reopening any menu, so the player stays in this menu.
    if (newType == null) return; // ignore other slots/panes

    // If no destination set and target type not VOID, block
    if (original.getLocation() == null && newType != LinkType.VOID) {
      sendMessage(p, "change-type-menu.messages.no-destination");
    } else {
      // If destination exists, validate newType is compatible
      if (original.getLocation() != null) {
        // The block at the current destination must suit the new type; on failure nothing changes
        // and the detail menu reopens.
        if (!HopperNode.isValidTarget(newType, original.getLocation().getBlock())) {
          sendMessage(p, "change-type-menu.messages.invalid-target",
              "type", typeName(newType));
          // Refresh menu and exit
          LinkDetailMenu.open(p, node, material, index);
          return;
        }
      }
      // The replacement keeps every shown field but the type, including the smelt flag copied
      // next. Building a new Link, instead of changing the old one, keeps original unchanged for
      // undo.
      Link repl = new Link(newType, original.getLocation(), original.getSecondLocation(), original.getFurnaceSlot());
      repl.setSmelt(original.isSmelt());
      // This writes into the list held by the node's filters map, since links is that stored list
      // whenever the earlier range check passed.
      links.set(index, repl);
      node.markFiltersDirty();
      // Undo puts original back and redo puts repl back, both at the same captured list and index.
      // Each also marks the filters dirty, as the first change did.
      ActionHistory.get(node).record(
        () -> { links.set(index, original); node.markFiltersDirty(); },
        () -> { links.set(index, repl); node.markFiltersDirty(); }
      );
      node.markDirty();
      sendMessage(p, "change-type-menu.messages.updated",
          "type", typeName(newType));
    }
    // Reached after a successful change and after the no-destination message, so every path that
    // is not returned early ends in the detail menu.
    LinkDetailMenu.open(p, node, material, index);
  }

  private ItemStack pane(ItemStack base) { ItemStack it = base.clone(); ItemMeta im = it.getItemMeta(); if (im!=null){ im.setDisplayName(" "); it.setItemMeta(im);} return it; }
  /**
   * The name and lore are set only when they are non-blank or non-empty, so the item keeps its
   * default name otherwise. Attribute and enchantment lines are hidden from the tooltip.
   */
  private ItemStack icon(Material mat, String name, List<String> lore) { ItemStack it = new ItemStack(mat); ItemMeta im = it.getItemMeta(); if (im!=null){ if (name != null && !name.trim().isEmpty()) im.setDisplayName(name); if (lore != null && !lore.isEmpty()) im.setLore(lore); im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS); it.setItemMeta(im);} return it; }

  /**
   * Returns null when no MessageService exists, and passes placeholders on only when some are
   * given.
   */
  private String message(String path, Object... placeholders){
    if (messages == null) return null;
    return (placeholders == null || placeholders.length == 0)
        ? messages.get(path)
        : messages.get(path, placeholders);
  }

  /**
   * Never returns null: a missing service or list gives an empty list.
   */
  private List<String> messageList(String path, Object... placeholders){
    if (messages == null) return Collections.emptyList();
    List<String> list = (placeholders == null || placeholders.length == 0)
        ? messages.getList(path)
        : messages.getList(path, placeholders);
    return list != null ? list : Collections.emptyList();
  }

  private String messageOrDefault(String path, String fallback, Object... placeholders){
    String value = message(path, placeholders);
    return (value == null || value.trim().isEmpty()) ? fallback : value;
  }

  private List<String> messageListOrDefault(String path, List<String> fallback, Object... placeholders){
    List<String> list = messageList(path, placeholders);
    return list.isEmpty() ? fallback : list;
  }

  /**
   * Tries the configured message first, then the built-in fallback, and sends nothing if both are
   * blank. Placeholders alternate key and value, for example "type", "FUEL".
   */
  private void sendMessage(Player player, String path, Object... placeholders){
    if (player == null) return;
    String value = message(path, placeholders);
    if (value == null || value.trim().isEmpty()){
      value = fallbackMessage(path, placeholders);
    }
    if (value != null && !value.trim().isEmpty()){
      player.sendMessage(value);
    }
  }

  /**
   * Unknown paths give null, so sendMessage stays silent for them.
   */
  private String fallbackMessage(String path, Object... placeholders){
    switch (path) {
      case "change-type-menu.messages.no-destination": return Text.color("&cNo destination to set that type.");
      case "change-type-menu.messages.invalid-target": return Text.color("&cInvalid target for type &f" + placeholderValue("type", placeholders));
      case "change-type-menu.messages.updated": return Text.color("&bLink type: &f" + placeholderValue("type", placeholders));
      default: return null;
    }
  }

  /**
   * Scans the key/value pairs: for ("type", "VOID") and key "type" it returns "VOID". A trailing
   * key without a value is skipped, and a missing key gives "".
   */
  private String placeholderValue(String key, Object... placeholders){
    if (key == null || placeholders == null || placeholders.length < 2) return "";
    for (int i = 0; i < placeholders.length - 1; i += 2){
      Object placeholderKey = placeholders[i];
      Object value = placeholders[i + 1];
      if (placeholderKey != null && placeholderKey.toString().equals(key)){
        return value != null ? value.toString() : "";
      }
    }
    return "";
  }

  private String typeName(LinkType type){
    return type != null ? type.name() : "";
  }

  /**
   * Uses "gui.title" from the plugin config, or "&9Improved Hoppers" when unset or blank, then
   * translates its color codes.
   */
  private String defaultBaseTitle(){
    String configured = ImprovedHoppers.get().getConfig().getString("gui.title");
    if (configured == null || configured.trim().isEmpty()){
      configured = "&9Improved Hoppers";
    }
    return Text.color(configured);
  }
}
