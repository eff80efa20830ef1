/*
 * One drop of a rarity: the item it shows and gives, its weight within the rarity, its value for
 * the opener's luck balance, the console command run for the winner and its lore. toItemStack
 * keeps name, chance, value and command in the item's data, so a stack built here comes back
 * through fromItemStack as the same definition when the reward list is rebuilt from its slots.
 */
package me.lex.lexcase.core;

import java.util.ArrayList;
import java.util.List;

import me.lex.lexcase.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public record RewardDefinition(Material material,
                               String name,
                               int amount,
                               int chance,
                               int value,
                               String command,
                               List<String> lore) {

    private static final NamespacedKey NAME_KEY = new NamespacedKey("lexcase", "reward-name");
    private static final NamespacedKey CHANCE_KEY = new NamespacedKey("lexcase", "reward-chance");
    private static final NamespacedKey VALUE_KEY = new NamespacedKey("lexcase", "reward-value");
    private static final NamespacedKey COMMAND_KEY = new NamespacedKey("lexcase", "reward-command");

    public RewardDefinition withMaterial(Material material) {
        return new RewardDefinition(material, name, amount, chance, value, command, lore);
    }

    public RewardDefinition withName(String name) {
        return new RewardDefinition(material, name, amount, chance, value, command, lore);
    }

    public RewardDefinition withAmount(int amount) {
        return new RewardDefinition(material, name, amount, chance, value, command, lore);
    }

    public RewardDefinition withChance(int chance) {
        return new RewardDefinition(material, name, amount, chance, value, command, lore);
    }

    public RewardDefinition withValue(int value) {
        return new RewardDefinition(material, name, amount, chance, value, command, lore);
    }

    public RewardDefinition withCommand(String command) {
        return new RewardDefinition(material, name, amount, chance, value, command, lore);
    }

    public RewardDefinition withLore(List<String> lore) {
        return new RewardDefinition(material, name, amount, chance, value, command, lore);
    }

    public ItemStack toItemStack(String color) {
        ItemStack stack = new ItemStack(material, Math.max(1, amount));
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.color(color + name));
            meta.setLore(TextUtil.colorList(lore));
            PersistentDataContainer data = meta.getPersistentDataContainer();
            data.set(NAME_KEY, PersistentDataType.STRING, name);
            data.set(CHANCE_KEY, PersistentDataType.INTEGER, chance);
            data.set(VALUE_KEY, PersistentDataType.INTEGER, value);
            data.set(COMMAND_KEY, PersistentDataType.STRING, command);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * A plain item gives its material, amount, display name with colours back as '&' codes (or
     * the material's name) and its lore, with chance 1, value 1 and no command.
     */
    public static RewardDefinition fromItemStack(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return null;
        }
        Material material = stack.getType();
        ItemMeta meta = stack.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? uncolor(meta.getDisplayName()) : material.name();
        List<String> lore = new ArrayList<>();
        if (meta != null && meta.hasLore()) {
            for (String line : meta.getLore()) {
                lore.add(uncolor(line));
            }
        }
        if (meta == null || !meta.getPersistentDataContainer().has(CHANCE_KEY, PersistentDataType.INTEGER)) {
            return new RewardDefinition(material, name, stack.getAmount(), 1, 1, "", lore);
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        return new RewardDefinition(
                material,
                data.get(NAME_KEY, PersistentDataType.STRING),
                stack.getAmount(),
                data.get(CHANCE_KEY, PersistentDataType.INTEGER),
                data.get(VALUE_KEY, PersistentDataType.INTEGER),
                data.get(COMMAND_KEY, PersistentDataType.STRING),
                lore
        );
    }

    private static String uncolor(String text) {
        return text.replace('\u00A7', '&');
    }
}
