/* Stand-in for the server API (org.bukkit): a player's 36-slot inventory; slot 0 is the main hand. */
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    /**
     * 36 here; the server's player inventory has 41 slots, including armor and off-hand.
     */
    public PlayerInventory(InventoryHolder holder) { super(holder, 36, "Inventory"); }

    public ItemStack getItemInMainHand() { return items[0] == null ? new ItemStack(Material.AIR) : items[0]; }

    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack add = stacks[n];
            int rest = add.getAmount();
            for (int i = 0; i < items.length && rest > 0; i++) {
                ItemStack s = items[i];
                // Caps every stack at 64; the server uses each material's max stack size, such as
                // 16 or 1.
                if (s == null || !s.isSimilar(add) || s.getAmount() >= 64) continue;
                int moved = Math.min(rest, 64 - s.getAmount());
                s.setAmount(s.getAmount() + moved);
                rest -= moved;
            }
            for (int i = 0; i < items.length && rest > 0; i++) {
                if (items[i] != null) continue;
                items[i] = add.clone();
                items[i].setAmount(Math.min(rest, 64));
                rest -= items[i].getAmount();
            }
            if (rest > 0) {
                ItemStack l = add.clone();
                l.setAmount(rest);
                left.put(n, l);
            }
        }
        return left;
    }

    /** Takes the stacks' amounts from similar stacks in slot order; returns what was not found. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack take = stacks[n];
            int rest = take.getAmount();
            for (int i = 0; i < items.length && rest > 0; i++) {
                ItemStack s = items[i];
                if (s == null || !s.isSimilar(take)) continue;
                int moved = Math.min(rest, s.getAmount());
                s.setAmount(s.getAmount() - moved);
                if (s.getAmount() == 0) items[i] = null;
                rest -= moved;
            }
            if (rest > 0) {
                ItemStack l = take.clone();
                l.setAmount(rest);
                left.put(n, l);
            }
        }
        return left;
    }
}
