/*
 * The /lexcase command: on its own it opens the admin main menu, "set" creates a case where the
 * admin stands, facing where they look, and "give <player> <amount> [case-id]" hands out keys.
 * Everything needs lexcase.admin; the menu and set are for players only.
 */
package me.lex.lexcase.command;

import java.util.Locale;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.core.CaseSetup;
import me.lex.lexcase.core.CaseSpaceCheckResult;
import me.lex.lexcase.util.FacingUtil;
import me.lex.lexcase.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class LexCaseCommand implements CommandExecutor {

    private final LexCasePlugin plugin;

    public LexCaseCommand(LexCasePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs before any argument parsing, so a sender without lexcase.admin
        // gets the no-permission message even for a malformed command.
        if (!sender.hasPermission("lexcase.admin")) {
            TextUtil.send(sender, plugin.tr("messages.no-permission"));
            return true;
        }
        // Three or four arguments are only ever a give; any other first word with that count falls
        // through to the usage message, so "/lexcase set a b" prints usage.
        if (args.length == 3 || args.length == 4) {
            if (args[0].equalsIgnoreCase("give")) {
                giveKeys(sender, args);
                return true;
            }
        } else if (args.length <= 1 && (args.length == 0 || args[0].toLowerCase(Locale.ROOT).equals("set"))) {
            // The console gets player-only rather than usage here, since both the menu and set
            // need a position or an inventory.
            if (!(sender instanceof Player player)) {
                TextUtil.send(sender, plugin.tr("messages.player-only"));
            } else if (args.length == 0) {
                plugin.getMenuManager().openMainMenu(player);
            } else {
                createCase(player);
            }
            return true;
        }
        TextUtil.send(sender, plugin.tr("messages.command-usage"));
        return true;
    }

    private void createCase(Player player) {
        Location location = player.getLocation();
        // Block coordinates floor the player's position, and the case faces where the player
        // looks; this constructor takes no id, unlike the six-argument form used by clone and
        // move.
        CaseSetup setup = new CaseSetup(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                FacingUtil.yawToFacing(location.getYaw()));
        CaseSpaceCheckResult result = plugin.getCaseManager().addSetup(setup);
        // addSetup returns null only when a case already occupies that block.
        if (result == null) {
            TextUtil.send(player, plugin.tr("messages.case-already-exists"));
        } else if (!result.isClear()) {
            // The LexCase prefix is prepended here directly, around the blocked-locations list,
            // instead of coming from the locale entry.
            TextUtil.send(player, "&8&l[&6LexCase&8&l] " + plugin.tr("messages.case-space-occupied-setup", "{locations}", result.formatBlockedLocations()));
        } else {
            TextUtil.send(player, plugin.tr("messages.case-created",
                    "{world}", setup.worldName(),
                    "{x}", String.valueOf(setup.x()),
                    "{y}", String.valueOf(setup.y()),
                    "{z}", String.valueOf(setup.z()),
                    "{facing}", FacingUtil.format(setup.facing())));
        }
    }

    private void giveKeys(CommandSender sender, String[] args) {
        // Only an online player whose name matches exactly is found; offline players cannot be
        // given keys this way.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            TextUtil.send(sender, plugin.tr("messages.player-not-found", "{name}", args[1]));
            return;
        }
        int amount;
        // Text that is not a number, or that is beyond int range, becomes 0, so "abc", "0", "-3"
        // and "99999999999" all reach the same invalid-amount message.
        try {
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException ex) {
            amount = 0;
        }
        if (amount <= 0) {
            TextUtil.send(sender, plugin.tr("messages.invalid-amount", "{value}", args[2]));
            return;
        }
        // Without a fourth argument the keys go to CaseSetup.DEFAULT_ID; a given id is used as
        // typed and is not checked against existing cases.
        String caseId = args.length == 4 ? args[3] : CaseSetup.DEFAULT_ID;
        plugin.getKeyStorage().addKeys(target.getUniqueId(), caseId, amount);
        TextUtil.send(sender, plugin.tr("messages.keys-given",
                "{amount}", String.valueOf(amount),
                "{id}", caseId,
                "{player}", target.getName()));
    }
}
