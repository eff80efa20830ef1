/*
 * Shows the reward drops of one rarity in a six-row chest menu whose 28 inner slots hold the
 * reward items, which the player may edit in place. The rarity is looked up by list index on every
 * draw, click and sync, so the menu always reflects current case-manager data and falls back to an
 * empty state once that index no longer exists. Fixed control slots go back, add the main-hand
 * item as a reward, or open the rarity editor. Clicking a filled content slot opens the reward
 * editor for that drop. syncFromCurrentInventory reads the edited slots back and replaces the
 * rarity's whole drop list, keeping the drops past the 28 drawn ones after them.
 */
package me.lex.lexcase.gui.impl;

import java.util.ArrayList;
import java.util.List;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.RarityDefinition;
import me.lex.lexcase.core.RewardDefinition;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class RewardListMenu extends LexMenu {
    /**
     * Built once in row-major order, so drop i is drawn in CONTENT_SLOTS[i]: drop 0 goes to slot
     * 10 and drop 7 to slot 19.
     */
    private static final int[] CONTENT_SLOTS = buildSlots();

    private final MenuManager menuManager;
    /**
     * A position in caseManager().getRarities(), not a rarity id; getRarity re-checks it against
     * the current list each time.
     */
    private final int rarityIndex;
    private final Runnable backAction;

    public RewardListMenu(LexCasePlugin plugin, MenuManager menuManager, int rarityIndex, Runnable backAction) {
        super(plugin, plugin.tr("gui.titles.reward-list"), 54);
        this.menuManager = menuManager;
        this.rarityIndex = rarityIndex;
        this.backAction = backAction;
    }

    @Override
    public boolean allowsEditableInventory() {
        return true;
    }

    @Override
    public boolean isEditableInventorySlot(int slot) {
        // Only the 28 content slots are editable; header, border columns and control slots map to
        // -1.
        return slotToIndex(slot) >= 0;
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        RarityDefinition rarity = getRarity();
        // An out-of-range index draws only the empty notice and a back button, and handleClick
        // then reacts to slot 45 alone.
        if (rarity == null) {
            setItem(inventory, 22, item(Material.BARRIER, tr("gui.reward-list.empty.title"), new String[]{
                    tr("gui.reward-list.empty.lore1"),
                    tr("gui.reward-list.empty.lore2")
            }));
            setItem(inventory, 45, item(Material.BARRIER, tr("gui.reward-list.back.title"), new String[]{
                    tr("gui.reward-list.back.lore")
            }));
            return;
        }

        List<RewardDefinition> drops = rarity.drops();
        // At most 28 drops are drawn; the header below still reports the full drops.size().
        for (int i = 0; i < drops.size() && i < CONTENT_SLOTS.length; i++) {
            RewardDefinition reward = drops.get(i);
            setItem(inventory, CONTENT_SLOTS[i], reward.toItemStack(rarity.color()));
        }

        setItem(inventory, 4, item(Material.CHEST, rarity.displayName(), new String[]{
                tr("gui.reward-list.header.lore1", "{count}", String.valueOf(drops.size())),
                tr("gui.reward-list.header.lore2"),
                tr("gui.reward-list.header.lore3"),
                tr("gui.reward-list.header.lore4")
        }));
        setItem(inventory, 45, item(Material.BARRIER, tr("gui.reward-list.back.title"), new String[]{
                tr("gui.reward-list.back.lore")
        }));
        setItem(inventory, 46, item(Material.ARMOR_STAND, tr("gui.reward-list.add-from-hand.title"), new String[]{
                tr("gui.reward-list.add-from-hand.lore1"),
                tr("gui.reward-list.add-from-hand.lore2")
        }));
        setItem(inventory, 53, item(Material.NAME_TAG, tr("gui.reward-list.edit-rarity.title"), new String[]{
                tr("gui.reward-list.edit-rarity.lore1")
        }));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        RarityDefinition rarity = getRarity();
        if (rarity == null) {
            if (slot == 45) {
                backAction.run();
            }
            return;
        }

        if (slot == 45) {
            backAction.run();
            return;
        }

        if (slot == 46) {
            addFromHand(player, rarity);
            return;
        }

        if (slot == 53) {
            // Both editor callbacks reopen the loot rewards menu with the same rarity index and
            // the original backAction, so the back chain survives the detour.
            menuManager.openRarityEditorMenu(player, () -> menuManager.openLootRewardsMenu(player, rarityIndex, backAction));
            return;
        }

        int index = slotToIndex(slot);
        // Ignores content slots past the last drop: with 3 drops, slot 13 gives index 3 and
        // nothing opens.
        if (index >= 0 && index < rarity.drops().size()) {
            menuManager.openRewardEditorMenu(player, rarityIndex, index, () -> menuManager.openLootRewardsMenu(player, rarityIndex, backAction));
        }
    }

    public void syncFromCurrentInventory(Player player) {
        RarityDefinition rarity = getRarity();
        if (rarity == null) {
            backAction.run();
            return;
        }

        Inventory inventory = player.getOpenInventory().getTopInventory();
        // Writes nothing when the player's top inventory is not this menu instance, such as after
        // switching to another menu.
        if (inventory == null || inventory.getHolder() != this) {
            return;
        }

        List<RewardDefinition> rewards = collectRewards(inventory);
        // Drops past the 28 drawn ones are not in the slots, so they are kept after the edited ones.
        List<RewardDefinition> drops = rarity.drops();
        rewards.addAll(drops.subList(Math.min(drops.size(), CONTENT_SLOTS.length), drops.size()));
        // An empty result is rejected, and refresh redraws the stored drops into the slots,
        // discarding the edit.
        if (rewards.isEmpty()) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cA loot table must contain at least one reward.");
            refresh(player);
            return;
        }

        // The new list follows slot order with empty slots skipped, so items left in slots 10 and
        // 12 become drops 0 and 1. Both outcomes refresh so the slots show what is actually
        // stored.
        if (menuManager.caseManager().replaceRewardsInRarity(rarity.id(), rewards)) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aLoot table updated.");
            refresh(player);
        } else {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not update the loot table.");
            refresh(player);
        }
    }

    private List<RewardDefinition> collectRewards(Inventory inventory) {
        List<RewardDefinition> rewards = new ArrayList<>();
        for (int slot : CONTENT_SLOTS) {
            ItemStack item = inventory.getItem(slot);
            RewardDefinition reward = RewardDefinition.fromItemStack(item);
            // A null result adds nothing, so it never leaves a gap in the list.
            if (reward != null) {
                rewards.add(reward);
            }
        }
        return rewards;
    }

    private void addFromHand(Player player, RarityDefinition rarity) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        RewardDefinition base = RewardDefinition.fromItemStack(hand);
        // Rewards are added only when fromItemStack accepts the held item; on failure the menu is
        // not refreshed.
        if (base == null) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cHold an item in your main hand first.");
            return;
        }

        if (menuManager.caseManager().addRewardToRarity(rarity.id(), base)) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aReward added from hand.");
            refresh(player);
        } else {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not add the reward.");
        }
    }

    public int firstEmptyEditableSlot(Inventory inventory) {
        for (int slot : CONTENT_SLOTS) {
            ItemStack stack = inventory.getItem(slot);
            // Null and air both count as empty; scanning runs in row-major order and returns -1
            // when all 28 slots are filled.
            if (stack == null || stack.getType().isAir()) {
                return slot;
            }
        }
        return -1;
    }

    private int slotToIndex(int slot) {
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (CONTENT_SLOTS[i] == slot) {
                // The position in CONTENT_SLOTS equals the drop index used by populate and
                // handleClick.
                return i;
            }
        }
        return -1;
    }

    private RarityDefinition getRarity() {
        List<RarityDefinition> rarities = menuManager.caseManager().getRarities();
        if (rarityIndex >= 0 && rarityIndex < rarities.size()) {
            return rarities.get(rarityIndex);
        }
        return null;
    }

    // Inner 7x4 area of the 6-row inventory, skipping the border columns and the top/bottom rows.
    private static int[] buildSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                // Row 1, column 1 gives slot 10; row 4, column 7 gives slot 43.
                slots.add(row * 9 + col);
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
