/* Stand-in for the server API (org.bukkit): the tiny in-memory server that loads the plugin and runs console lines. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static final Object LOCK = new Object();
    private static volatile StandInServer current;

    /** A console line that cannot be run; the message is what gets printed. */
    private static final class Bad extends RuntimeException {
        Bad(String message) { super(message, null, false, false); }
    }

    private final PrintStream out;
    private final World world = new World("world", UUID.nameUUIDFromBytes("standin:world".getBytes(StandardCharsets.UTF_8)));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private JavaPlugin plugin;
    private StringBuilder capture;
    private boolean stopped;

    private StandInServer(PrintStream out) {
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter format = new SimpleFormatter();

            @Override public void publish(LogRecord r) {
                emit("[" + r.getLevel().getName() + "] " + format.formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter w = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(w));
                    emit(w.toString().stripTrailing());
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    // ---- lifecycle ----

    /** Loads the plugin (jar or classes folder) as a server does and enables it. */
    public static StandInServer start(Path pluginJarOrDir, Path serverFolder, PrintStream out) {
        StandInServer s = new StandInServer(out);
        current = s;
        try {
            s.load(pluginJarOrDir, serverFolder);
        } catch (Exception e) {
            current = null;
            throw new IllegalStateException("Cannot load plugin from " + pluginJarOrDir, e);
        }
        try {
            s.plugin.onEnable();
        } catch (Throwable t) {
            s.logger.log(Level.SEVERE, "Error occurred while enabling " + s.description.getName(), t);
        }
        return s;
    }

    private void load(Path path, Path serverFolder) throws Exception {
        loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("no plugin.yml");
        Map<?, ?> desc;
        URLConnection c = yml.openConnection();
        c.setUseCaches(false);
        try (InputStream in = c.getInputStream()) { desc = new Yaml().load(in); }
        String name = String.valueOf(desc.get("name"));
        description = new PluginDescriptionFile(name, String.valueOf(desc.get("version")), String.valueOf(desc.get("main")));
        dataFolder = serverFolder.toAbsolutePath().normalize().resolve("plugins").resolve(name).toFile();
        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<?, ?> m = v instanceof Map<?, ?> mm ? mm : Map.of();
                Object usage = m.get("usage");
                PluginCommand cmd = new PluginCommand(k.toString(), usage == null ? "/" + k : usage.toString());
                // Commands are keyed only by their lowercase label and aliases, without the
                // plugin-name-prefixed fallback label that Bukkit also registers.
                commands.put(k.toString().toLowerCase(Locale.ROOT), cmd);
                Object al = m.get("aliases");
                for (Object a : al instanceof List<?> l ? l : al == null ? List.of() : List.of(al))
                    commands.putIfAbsent(a.toString().toLowerCase(Locale.ROOT), cmd);
            });
        }
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
    }

    /** Disables the plugin and clears the static state so another server can start in this JVM. */
    public void stop() {
        // Only the pending tick queue is cleared: listeners stay registered and async threads keep
        // running, whereas Bukkit cancels all of a plugin's tasks and unregisters its listeners
        // when it disables the plugin.
        if (stopped) return;
        stopped = true;
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + description.getName(), t);
        }
        scheduler.clear();
        try { loader.close(); } catch (IOException ignored) { }
        if (current == this) current = null;
    }

    public JavaPlugin plugin() { return plugin; }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -jar lexcase-standin-1.0.0.jar <plugin jar or classes dir> <server folder>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer s = start(Path.of(args[0]), Path.of(args[1]), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) s.run(line);
        s.stop();
        out.flush();
        System.exit(0);
    }

    // ---- used by the org.bukkit stand-in classes ----

    public static StandInServer current() { return current; }
    public World world() { return world; }
    public BukkitScheduler scheduler() { return scheduler; }
    public PluginManager pluginManager() { return pluginManager; }
    public ConsoleCommandSender console() { return console; }
    public PluginDescriptionFile description() { return description; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public URLClassLoader pluginLoader() { return loader; }
    public PluginCommand command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public List<Player> onlinePlayers() {
        synchronized (players) {
            return players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
        }
    }

    /** Prints one line of output (§ shown as &), from any thread. */
    public static void emit(String line) {
        StandInServer s = current;
        String text = line.replace('\u00a7', '&');
        synchronized (LOCK) {
            PrintStream o = s == null ? System.out : s.out;
            o.println(text);
            o.flush();
            if (s != null && s.capture != null) s.capture.append(text).append('\n');
        }
    }

    /** Logs through the running server's (the plugin's) logger. */
    public static void log(Level level, String message, Throwable thrown) {
        StandInServer s = current;
        if (s != null) s.logger.log(level, message, thrown);
        else System.err.println("[" + level + "] " + message + ": " + thrown);
    }

    /** Runs a command line from a sender; true when a plugin command owns it. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand cmd = commands.get(label);
        if (cmd == null || label.isEmpty()) {
            if (sender instanceof Player) sender.sendMessage("Unknown command.");
            else emit("[console] ran: " + line);
            return false;
        }
        try {
            CommandExecutor ex = cmd.getExecutor();
            if ((ex == null || !ex.onCommand(sender, cmd, label, Arrays.copyOfRange(parts, 1, parts.length))) && !cmd.getUsage().isEmpty())
                for (String u : cmd.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(u);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + description.getName(), t);
        }
        return true;
    }

    // ---- console ----

    /** Runs one console line; prints its output and returns it. */
    public String run(String line) {
        StringBuilder sb = new StringBuilder();
        synchronized (LOCK) { capture = sb; }
        try {
            exec(line.trim());
        } catch (Bad b) {
            emit(b.getMessage() == null ? "unknown line: " + line : b.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (LOCK) { capture = null; }
        }
        synchronized (LOCK) { return sb.toString(); }
    }

    private void exec(String line) throws InterruptedException {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "join" -> {
                need(w, 2, 2);
                Player p = record(w[1]);
                if (p.isOnline()) throw new Bad(null);
                p.moveTo(new Location(world, 0.5, 64, 0.5, 0, 0));
                p.setOnline(true);
                pluginManager.callEvent(new PlayerJoinEvent(p));
            }
            case "quit" -> {
                need(w, 2, 2);
                Player p = online(w[1]);
                p.closeInventory();
                pluginManager.callEvent(new PlayerQuitEvent(p));
                p.setOnline(false);
            }
            case "op" -> { need(w, 2, 2); record(w[1]).setOp(true); }
            case "perm" -> { need(w, 3, 3); record(w[1]).grant(w[2]); }
            case "tp" -> {
                need(w, 5, 6);
                Player p = online(w[1]);
                float yaw = w.length == 6 ? (float) num(w[5]) : p.getLocation().getYaw();
                p.moveTo(new Location(world, num(w[2]), num(w[3]), num(w[4]), yaw, 0));
            }
            case "sneak" -> {
                need(w, 3, 3);
                Player p = online(w[1]);
                if (!w[2].equals("on") && !w[2].equals("off")) throw new Bad(null);
                p.setSneaking(w[2].equals("on"));
            }
            case "hand" -> {
                need(w, 3, 4);
                Player p = online(w[1]);
                Material m = Material.matchMaterial(w[2]);
                if (m == null) throw new Bad(null);
                p.getInventory().setItem(0, m.isAir() ? null : new ItemStack(m, w.length == 4 ? integer(w[3]) : 1));
            }
            case "cmd" -> { need(w, 3, Integer.MAX_VALUE); dispatch(online(w[1]), rest(line, 2)); }
            case "console" -> { need(w, 2, Integer.MAX_VALUE); dispatch(console, rest(line, 1)); }
            case "rightclick" -> {
                need(w, 5, 5);
                Player p = online(w[1]);
                fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, block(w, 2)));
            }
            case "break" -> {
                need(w, 5, 5);
                Player p = online(w[1]);
                Block b = block(w, 2);
                // Breaking only sets the block to air and no items drop, unlike survival breaking
                // on a real server.
                if (!fire(new BlockBreakEvent(b, p))) b.setType(Material.AIR);
            }
            case "click" -> {
                need(w, 3, 4);
                Player p = online(w[1]);
                InventoryView v = p.getOpenInventory();
                int raw = rawSlot(v, w[2]);
                ClickType click = w.length == 3 ? ClickType.LEFT : switch (w[3]) {
                    case "shift" -> ClickType.SHIFT_LEFT;
                    case "right" -> ClickType.RIGHT;
                    default -> throw new Bad(null);
                };
                fire(new InventoryClickEvent(v, p, raw, click));
            }
            case "drag" -> {
                need(w, 3, 3);
                Player p = online(w[1]);
                InventoryView v = p.getOpenInventory();
                int raw = rawSlot(v, w[2]);
                // The dragged item comes from hotbar slot 0 rather than the cursor, and all of it
                // lands in the one target slot.
                if (fire(new InventoryDragEvent(v, p, Set.of(raw)))) return;
                PlayerInventory inv = p.getInventory();
                ItemStack hand = inv.getItem(0);
                if (hand == null) return;
                inv.setItem(0, null);
                int top = v.getTopInventory().getSize();
                (raw < top ? v.getTopInventory() : inv).setItem(raw < top ? raw : raw - top, hand);
            }
            case "chat" -> {
                need(w, 3, Integer.MAX_VALUE);
                Player p = online(w[1]);
                String text = rest(line, 2);
                // The chat event is fired synchronously on the console thread, while a real server
                // fires AsyncPlayerChatEvent for player chat off the main thread.
                if (!fire(new AsyncPlayerChatEvent(p, text))) emit("[chat] <" + p.getName() + "> " + text);
            }
            case "tick" -> {
                need(w, 1, 2);
                int n = w.length == 2 ? integer(w[1]) : 1;
                scheduler.awaitAsync();
                for (int i = 0; i < n; i++) scheduler.tick();
            }
            case "view" -> {
                need(w, 2, 2);
                Player p = online(w[1]);
                InventoryView v = p.getOpenInventory();
                emit(v.getTitle());
                Inventory top = v.getTopInventory();
                for (int i = 0; i < top.getSize(); i++)
                    if (top.getItem(i) != null) emit("slot " + i + ": " + describe(top.getItem(i)));
                PlayerInventory inv = p.getInventory();
                for (int i = 0; i < inv.getSize(); i++)
                    if (inv.getItem(i) != null) emit("slot " + (top.getSize() + i) + " (inv): " + describe(inv.getItem(i)));
            }
            case "block" -> {
                need(w, 4, 4);
                Block b = block(w, 1);
                Material t = b.getType();
                emit(t + (t == Material.CHEST || t == Material.ENDER_CHEST ? " facing " + b.facing() : "")
                    + (t == Material.CHEST ? " lid " + (b.lidOpen() ? "open" : "closed") : ""));
            }
            case "setblock" -> {
                need(w, 5, 5);
                Material m = Material.matchMaterial(w[4]);
                if (m == null) throw new Bad(null);
                block(w, 1).setType(m);
            }
            case "entities" -> {
                need(w, 1, 1);
                for (Entity e : world.spawned()) {
                    Location l = e.getLocation();
                    String pos = String.format(Locale.ROOT, "%.2f %.2f %.2f", l.getX(), l.getY(), l.getZ());
                    if (e instanceof Item item) emit("DROPPED_ITEM " + pos + " " + describe(item.getItemStack()));
                    else emit("ARMOR_STAND " + pos + (e.getCustomName() == null ? "" : " '" + e.getCustomName() + "'"));
                }
            }
            case "stop" -> { need(w, 1, 1); stop(); }
            default -> throw new Bad(null);
        }
    }

    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        if (cancelled) emit("cancelled");
        return cancelled;
    }

    private static void need(String[] w, int min, int max) { if (w.length < min || w.length > max) throw new Bad(null); }

    private static String rest(String line, int words) { return line.split("\\s+", words + 1)[words]; }

    private static double num(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw new Bad(null); }
    }

    private static int integer(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new Bad(null); }
    }

    private Block block(String[] w, int at) { return world.getBlockAt(integer(w[at]), integer(w[at + 1]), integer(w[at + 2])); }

    private static int rawSlot(InventoryView v, String s) {
        int raw = integer(s);
        if (raw < 0 || raw >= v.getTopInventory().getSize() + v.getBottomInventory().getSize()) throw new Bad(null);
        return raw;
    }

    private Player record(String name) {
        synchronized (players) {
            return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name, new Location(world, 0.5, 64, 0.5)));
        }
    }

    private Player online(String name) {
        Player p;
        synchronized (players) { p = players.get(name.toLowerCase(Locale.ROOT)); }
        if (p == null || !p.isOnline()) throw new Bad("no such player: " + name);
        return p;
    }

    private static String describe(ItemStack s) {
        StringBuilder b = new StringBuilder(s.getType() + " x" + s.getAmount());
        ItemMeta m = s.getItemMeta();
        if (m != null && m.hasDisplayName()) b.append(" '").append(m.getDisplayName()).append('\'');
        if (m != null && m.hasLore())
            b.append(" lore: ").append(m.getLore().stream().map(l -> "'" + l + "'").collect(Collectors.joining(" | ")));
        return b.toString();
    }
}
