/*
 * Edits one reward, addressed by its rarity's position in the rarity list and its own position in
 * that rarity's drops, and writes each change back through menuManager.caseManager(). Both
 * populate and handleClick resolve the rarity and reward fresh from those indexes. If either index
 * no longer points at anything, the menu shows a missing notice and only Back works. Each button
 * builds a modified copy with a with method and hands it to updateReward, which replaces the
 * stored reward and redraws on success. Text fields go through chat prompts, and deletion passes
 * through a confirm menu before backAction runs.
 */
package me.lex.lexcase.gui.impl;

import java.util.Arrays;
import java.util.List;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.RarityDefinition;
import me.lex.lexcase.core.RewardDefinition;
import me.lex.lexcase.gui.LexMenu;
import me.lex.lexcase.gui.MenuManager;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class RewardEditorMenu extends LexMenu {

    private final MenuManager menuManager;
    /**
     * Positions, not ids: the rarity is looked up by rarityIndex in getRarities() and the reward
     * by rewardIndex in that rarity's drops on every use.
     */
    private final int rarityIndex;
    private final int rewardIndex;
    private final Runnable backAction;

    public RewardEditorMenu(LexCasePlugin plugin, MenuManager menuManager, int rarityIndex, int rewardIndex, Runnable backAction) {
        super(plugin, plugin.tr("gui.titles.reward-editor"), 54);
        this.menuManager = menuManager;
        this.rarityIndex = rarityIndex;
        this.rewardIndex = rewardIndex;
        this.backAction = backAction;
    }

    @Override
    protected void populate(Inventory inventory) {
        fillRow(inventory, 0, filler());
        fillRow(inventory, 5, accentFiller());

        RarityDefinition rarity = getRarity();
        RewardDefinition reward = getReward();
        if (rarity == null || reward == null) {
            setItem(inventory, 22, item(Material.BARRIER, tr("gui.reward-editor.missing.title"), tr("gui.reward-editor.missing.lore1"), tr("gui.reward-editor.missing.lore2")));
            setItem(inventory, 49, item(Material.BARRIER, tr("gui.reward-editor.back.title"), tr("gui.reward-editor.back.lore")));
            return;
        }

        // Slot 4 previews the reward as an item rendered with the rarity's color.
        setItem(inventory, 4, reward.toItemStack(rarity.color()));
        setItem(inventory, 22, item(Material.BOOK, tr("gui.reward-editor.info.title"), tr("gui.reward-editor.info.lore1"), tr("gui.reward-editor.info.lore2"), tr("gui.reward-editor.info.lore3"), tr("gui.reward-editor.info.lore4")));

        setItem(inventory, 10, item(Material.ARMOR_STAND, "&aApply Hand Item", "&7Copies material, name and lore", "&7from your main-hand item."));
        setItem(inventory, 12, item(Material.NAME_TAG, "&eEdit Name", "&7Current: &f" + reward.name(), "&8Type the new name in chat."));
        setItem(inventory, 14, item(Material.AMETHYST_BLOCK, "&bMaterial", "&7Current: &f" + reward.material().name(), "&8Click to cycle the material from your hand."));

        setItem(inventory, 20, item(Material.SUNFLOWER, "&6Amount +1", "&7Increase the stack amount."));
        setItem(inventory, 21, item(Material.WITHER_ROSE, "&6Amount -1", "&7Decrease the stack amount."));
        setItem(inventory, 24, item(Material.GOLD_INGOT, "&eChance +1", "&7Increase the roll chance."));
        setItem(inventory, 25, item(Material.IRON_INGOT, "&eChance -1", "&7Decrease the roll chance."));
        setItem(inventory, 28, item(Material.EMERALD, "&aValue +5", "&7Increase the reward value."));
        setItem(inventory, 29, item(Material.REDSTONE, "&cValue -5", "&7Decrease the reward value."));

        // shorten keeps long commands to 28 visible characters in the lore.
        setItem(inventory, 30, item(Material.COMMAND_BLOCK, "&dEdit Command", "&7Current: &f" + shorten(reward.command()), "&8Type the command in chat."));
        setItem(inventory, 32, item(Material.WRITABLE_BOOK, "&bEdit Lore", "&7Use | to split lines.", "&8Example: line1 | line2 | line3"));
        setItem(inventory, 34, item(Material.BARRIER, "&cDelete Reward", "&7Remove this reward from the list.", "&8A confirmation screen will appear."));
        setItem(inventory, 49, item(Material.BARRIER, "&cBack", "&7Return to the reward list."));
    }

    @Override
    public void handleClick(Player player, int slot, ClickType clickType) {
        // Looked up again on click so a reward removed or moved since the screen was drawn is
        // caught before any edit.
        RarityDefinition rarity = getRarity();
        RewardDefinition reward = getReward();
        if (rarity == null || reward == null) {
            if (slot == 49) {
                backAction.run();
            }
            return;
        }
        switch (slot) {
            case 10 -> applyHandItem(player, rarity, reward);
            // The fourth argument opens a new editor for the same indexes and backAction, and is
            // the same for every text prompt below.
            case 12 -> menuManager.promptService().promptText(
                    player,
                    plugin.tr("messages.prompt-enter-text") + " " + plugin.tr("messages.new-name"),
                    input -> updateReward(player, reward.withName(input)),
                    () -> menuManager.openRewardEditorMenu(player, rarityIndex, rewardIndex, backAction)
            );
            case 14 -> applyHandMaterial(player, rarity, reward);
            case 20 -> updateReward(player, reward.withAmount(reward.amount() + 1));
            // Amount is floored at 1, while the +1 button above has no cap here.
            case 21 -> updateReward(player, reward.withAmount(Math.max(1, reward.amount() - 1)));
            case 24 -> updateReward(player, reward.withChance(reward.chance() + 1));
            // Chance floors at 1: a chance of 1 minus 1 stays 1.
            case 25 -> updateReward(player, reward.withChance(Math.max(1, reward.chance() - 1)));
            case 28 -> updateReward(player, reward.withValue(reward.value() + 5));
            // Value drops by 5 but not below 1, e.g. 3 becomes max(1, -2) = 1.
            case 29 -> updateReward(player, reward.withValue(Math.max(1, reward.value() - 5)));
            case 30 -> menuManager.promptService().promptText(
                    player,
                    plugin.tr("messages.prompt-enter-command") + " " + plugin.tr("messages.new-command"),
                    input -> updateReward(player, reward.withCommand(input)),
                    () -> menuManager.openRewardEditorMenu(player, rarityIndex, rewardIndex, backAction)
            );
            case 32 -> menuManager.promptService().promptText(
                    player,
                    plugin.tr("messages.prompt-enter-lore") + " " + plugin.tr("messages.new-lore"),
                    input -> updateReward(player, reward.withLore(parseLines(input))),
                    () -> menuManager.openRewardEditorMenu(player, rarityIndex, rewardIndex, backAction)
            );
            // Deletion never happens from this click directly; it waits on the confirm menu.
            case 34 -> confirmDelete(player, rarity);
            case 49 -> backAction.run();
            default -> {
            }
        }
    }

    /**
     * Re-checks the reward because the one passed to handleClick may no longer exist; if it is
     * missing, redraws so the missing notice appears.
     */
    private void confirmDelete(Player player, RarityDefinition rarity) {
        RewardDefinition reward = getReward();
        if (reward == null) {
            refresh(player);
            return;
        }
        // Confirming runs deleteReward; cancelling opens this editor again for the same indexes.
        menuManager.openConfirmMenu(
                player,
                plugin.tr("gui.titles.confirm"),
                List.of(
                        "&7Delete reward: &f" + reward.name(),
                        "&7Rarity: &f" + rarity.id(),
                        "&8This action cannot be undone."
                ),
                () -> deleteReward(player, rarity),
                () -> menuManager.openRewardEditorMenu(player, rarityIndex, rewardIndex, backAction)
        );
    }

    /**
     * A null from fromItemStack is treated as an empty hand. Only material, name and lore are
     * copied, so amount, chance, value and command stay as they were.
     */
    private void applyHandItem(Player player, RarityDefinition rarity, RewardDefinition reward) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        RewardDefinition base = RewardDefinition.fromItemStack(hand);
        if (base == null) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cHold an item in your main hand first.");
            return;
        }
        updateReward(player, reward.withMaterial(base.material())
                .withName(base.name())
                .withLore(base.lore()));
    }

    /**
     * Checks the hand stack itself rather than going through fromItemStack, and changes the
     * material alone.
     */
    private void applyHandMaterial(Player player, RarityDefinition rarity, RewardDefinition reward) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir()) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &cHold an item in your main hand first.");
            return;
        }
        updateReward(player, reward.withMaterial(hand.getType()));
    }

    /**
     * updateRewardInRarity takes the rarity id and the reward's position, so the stored reward at
     * rewardIndex is replaced by the updated copy; on failure nothing is redrawn. A rarity that is
     * gone, for example after a reload during a chat prompt, redraws so the missing notice appears.
     */
    private void updateReward(Player player, RewardDefinition updated) {
        RarityDefinition rarity = getRarity();
        if (rarity == null) {
            refresh(player);
            return;
        }
        if (menuManager.caseManager().updateRewardInRarity(rarity.id(), rewardIndex, updated)) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aReward updated.");
            refresh(player);
            return;
        }
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not update the reward.");
    }

    /**
     * On success backAction leaves this editor, since rewardIndex no longer points at the deleted
     * reward; on failure the screen is redrawn.
     */
    private void deleteReward(Player player, RarityDefinition rarity) {
        if (menuManager.caseManager().removeRewardFromRarity(rarity.id(), rewardIndex)) {
            TextUtil.send(player, "&8&l[&6LexCase&8&l] &aReward deleted.");
            backAction.run();
            return;
        }
        TextUtil.send(player, "&8&l[&6LexCase&8&l] &cCould not delete the reward.");
        refresh(player);
    }

    /**
     * Returns null when rarityIndex is out of range, for example after rarities are removed.
     */
    private RarityDefinition getRarity() {
        List<RarityDefinition> rarities = menuManager.caseManager().getRarities();
        return rarityIndex >= 0 && rarityIndex < rarities.size() ? rarities.get(rarityIndex) : null;
    }

    /**
     * Null covers both a missing rarity and a rewardIndex outside its drops.
     */
    private RewardDefinition getReward() {
        RarityDefinition rarity = getRarity();
        if (rarity == null || rewardIndex < 0 || rewardIndex >= rarity.drops().size()) {
            return null;
        }
        return rarity.drops().get(rewardIndex);
    }

    /**
     * Splits on the | character (escaped because split takes a regex), trims each part and drops
     * empty ones, so "a | | b " gives [a, b]; null or blank input gives an empty list.
     */
    private List<String> parseLines(String input) {
        if (input == null || input.isBlank()) {
            return List.of();
        }
        String[] parts = input.split("\\|");
        return Arrays.stream(parts).map(String::trim).filter(value -> !value.isEmpty()).toList();
    }

    /**
     * Colors are translated and then stripped so the length counts visible characters; a
     * 30-character command shows its first 28 plus "...".
     */
    private String shorten(String text) {
        if (text == null || text.isBlank()) {
            return "<empty>";
        }
        String stripped = ChatColor.stripColor(TextUtil.color(text));
        return stripped.length() > 28 ? stripped.substring(0, 28) + "..." : stripped;
    }
}
