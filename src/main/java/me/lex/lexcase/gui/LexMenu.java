/*
 * Base for chest menus that act as their own InventoryHolder, so listeners can recognise a menu by
 * checking the holder of the top inventory. A subclass supplies populate to place items and
 * handleClick to react to clicks. open builds a fresh inventory and populates it, while refresh
 * redraws the existing one in place when the player still views it. Item helpers return stacks
 * with a display name and lore set, and the editable-inventory hooks default to false.
 */
package me.lex.lexcase.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public abstract class LexMenu implements InventoryHolder {

    protected final LexCasePlugin plugin;
    private final String title;
    private final int size;
    /**
     * Null until open is first called; refresh checks for this and falls back to open.
     */
    private Inventory inventory;

    protected LexMenu(LexCasePlugin plugin, String title, int size) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.title = Objects.requireNonNull(title, "title");
        // Chest inventories come in rows of 9, so only 9, 18, 27, 36, 45 and 54 pass; for example
        // 20 fails the modulo test and 63 fails the upper bound.
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Menu size must be a multiple of 9 between 9 and 54.");
        }
        this.size = size;
    }

    public final void open(Player player) {
        Objects.requireNonNull(player, "player");
        // Passing this as the holder is what lets MenuListener map the view back to this menu;
        // each call to open replaces the stored inventory.
        inventory = Bukkit.createInventory(this, size, TextUtil.color(title));
        populate(inventory);
        player.openInventory(inventory);
    }

    public final void refresh(Player player) {
        Objects.requireNonNull(player, "player");
        // Redrawing in place is only valid while the player's top inventory still belongs to this
        // menu; otherwise, or before any open, a new inventory is opened instead.
        if (inventory == null || player.getOpenInventory().getTopInventory().getHolder() != this) {
            open(player);
            return;
        }
        // Clearing first means slots that populate leaves unset end up empty instead of keeping
        // stale items; updateInventory then resends the contents to the client.
        inventory.clear();
        populate(inventory);
        player.updateInventory();
    }

    protected abstract void populate(Inventory inventory);

    public abstract void handleClick(Player player, int slot, ClickType click);

    protected final void setItem(Inventory inventory, int slot, ItemStack item) {
        // Out-of-range slots are ignored without error, so a layout written for a larger menu does
        // not throw on a smaller one.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, item);
    }

    protected final void fill(Inventory inventory, ItemStack filler) {
        // Only empty slots receive the filler, so call this after placing the real items or it
        // will not cover them.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, filler);
            }
        }
    }

    protected final void fillRow(Inventory inventory, int row, ItemStack item) {
        // A negative row is treated as row 0, and a row past the end places nothing because start
        // already reaches the size, e.g. row 6 in a 54-slot menu starts at 54.
        int start = Math.max(0, row) * 9;
        for (int slot = start; slot < Math.min(start + 9, inventory.getSize()); slot++) {
            inventory.setItem(slot, item);
        }
    }

    protected final ItemStack item(Material material, String name, String... lore) {
        return item(material, 1, name, lore);
    }

    protected final ItemStack item(Material material, int amount, String name, String... lore) {
        // Amounts below 1 are raised to 1, so 0 or -3 both give a single item.
        ItemStack stack = new ItemStack(material, Math.max(1, amount));
        ItemMeta meta = stack.getItemMeta();
        // getItemMeta returns null for materials such as air, in which case the stack is returned
        // without a name or lore.
        if (meta != null) {
            meta.setDisplayName(TextUtil.color(name));
            if (lore != null && lore.length > 0) {
                meta.setLore(TextUtil.colorList(Arrays.asList(lore)));
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * This list variant copies the lore into a new ArrayList before passing it on, and always
     * makes a stack of one.
     */
    protected final ItemStack item(Material material, String name, List<String> lore) {
        ItemStack stack = new ItemStack(material, 1);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.color(name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(TextUtil.colorList(new ArrayList<>(lore)));
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    protected final ItemStack filler() {
        return item(Material.GRAY_STAINED_GLASS_PANE, "&8");
    }

    protected final ItemStack accentFiller() {
        return item(Material.BLACK_STAINED_GLASS_PANE, "&8");
    }

    @Override
    @NotNull
    public final Inventory getInventory() {
        return inventory;
    }

    protected final int size() {
        return size;
    }

    protected final String title() {
        return title;
    }

    public final LexCasePlugin plugin() {
        return plugin;
    }

    protected final String tr(String key, String... replacements) {
        return plugin.tr(key, replacements);
    }

    /**
     * These hooks let a subclass accept placed items; MenuListener consults
     * isEditableInventorySlot for RewardListMenu.
     */
    public boolean allowsEditableInventory() {
        return false;
    }

    public boolean isEditableInventorySlot(int slot) {
        return false;
    }
}
