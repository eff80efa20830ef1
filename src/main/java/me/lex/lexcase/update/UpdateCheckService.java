/*
 * Checks the project's Modrinth version list in the background and tells players who have
 * lexcase.admin when a newer version than the running plugin exists. requestCheck allows one
 * asynchronous check at a time. performCheck fetches and parses the list, compares it with the
 * plugin's own version, and stores the outcome in volatile fields. handleJoin and
 * notifyOnlineAdmins later read those fields on the main thread. Each check carries a token, and
 * its results are kept only if no newer check or reset happened in the meantime.
 */
package me.lex.lexcase.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import me.lex.lexcase.LexCasePlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class UpdateCheckService {

	private static final String MODRINTH_PROJECT_SLUG = "lexcase";
	private static final String MODRINTH_PROJECT_URL = "https://modrinth.com/plugin/" + MODRINTH_PROJECT_SLUG;
	private static final String MODRINTH_API_URL = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_SLUG + "/version";
	private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

	private final LexCasePlugin plugin;
	/**
	 * Prevents overlapping checks; it is cleared in the async task's finally block, so a failed
	 * check still releases it.
	 */
	private final AtomicBoolean checkInProgress = new AtomicBoolean(false);
	// Bumped on every new check or reset so results of older checks are discarded.
	private volatile long stateToken;
	private volatile boolean checked;
	private volatile boolean updateAvailable;
	private volatile String currentVersion = "";
	private volatile String latestVersion = "";

	public UpdateCheckService(LexCasePlugin plugin) {
		this.plugin = plugin;
	}

	public void requestCheck() {
		// Turning off update-check also clears stored results and bumps the token, so a check
		// already running cannot publish its outcome.
		if (!plugin.getConfig().getBoolean("update-check", true)) {
			invalidateState();
			return;
		}

		if (!checkInProgress.compareAndSet(false, true)) {
			plugin.debug("Update check skipped: another check is already running.");
			return;
		}

		// The token is taken before scheduling so the async task can later tell whether it is
		// still the newest check.
		long token = nextStateToken();
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			try {
				performCheck(token);
			} finally {
				checkInProgress.set(false);
			}
		});
	}

	public void handleJoin(Player player) {
		if (player == null || !player.isOnline() || !player.hasPermission("lexcase.admin")) {
			return;
		}

		// Nothing is sent until a check has completed and found a strictly newer, non-blank
		// version.
		if (!checked || !updateAvailable || latestVersion.isBlank()) {
			return;
		}

		sendNotification(player);
	}

	private void performCheck(long token) {
		try {
			String current = normalizeVersion(plugin.getDescription().getVersion());
			String latest = fetchLatestVersion();

			// A reset or newer check during the network call makes this result stale, so it is
			// dropped without touching shared state. The check and the writes hold the lock that
			// invalidateState takes, so a reset cannot fall between them.
			synchronized (this) {
				if (token != stateToken) {
					return;
				}

				currentVersion = current;
				latestVersion = latest == null ? "" : latest;
				// A missing latest version, from a non-array body or no usable entries, still marks
				// the check done, but never as an update.
				updateAvailable = latest != null && compareVersions(latest, current) > 0;
				checked = true;
			}

			if (updateAvailable) {
				// Messaging moves back to the main server thread, and the token is passed along so
				// a reset before this task runs suppresses it.
				Bukkit.getScheduler().runTask(plugin, () -> notifyOnlineAdmins(token));
			}
		} catch (Exception ex) {
			plugin.debug("Update check failed: " + ex.getMessage());
			// Only the current check may clear state, so an older failing check cannot wipe the
			// results of a newer one.
			if (token == stateToken) {
				invalidateState();
			}
		}
	}

	private void notifyOnlineAdmins(long token) {
		if (token != stateToken || !checked || !updateAvailable || latestVersion.isBlank()) {
			return;
		}

		for (Player player : Bukkit.getOnlinePlayers()) {
			if (player.hasPermission("lexcase.admin")) {
				sendNotification(player);
			}
		}
	}

	private void sendNotification(Player player) {
		Component prefix = LEGACY.deserialize("&8&l[&6LexCase&8&l] ");
		Component available = LEGACY.deserialize(plugin.tr("messages.update.available",
				"{latest}", latestVersion,
				"{current}", currentVersion));
		// Both lines share the prefix, but only this second one is clickable; it opens the project
		// page and shows translated hover text.
		Component link = LEGACY.deserialize(plugin.tr("messages.update.link",
				"{url}", MODRINTH_PROJECT_URL))
				.clickEvent(ClickEvent.openUrl(MODRINTH_PROJECT_URL))
				.hoverEvent(HoverEvent.showText(LEGACY.deserialize(plugin.tr("messages.update.hover",
						"{url}", MODRINTH_PROJECT_URL))));

		player.sendMessage(prefix.append(available));
		player.sendMessage(prefix.append(link));
	}

	private String fetchLatestVersion() throws IOException {
		HttpURLConnection connection = openConnection();
		String body;
		// The connection is disconnected on every way out, an error status or a failed request
		// included.
		try {
			// getResponseCode sends the request; exceeding either 4-second timeout surfaces as an
			// IOException that performCheck catches.
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("Modrinth API responded with HTTP " + status);
			}

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				body = sb.toString();
			}
		} finally {
			connection.disconnect();
		}

		JsonElement parsed = JsonParser.parseString(body);
		// A body that is not a JSON array yields null rather than an error.
		if (!parsed.isJsonArray()) {
			return null;
		}

		JsonArray versions = parsed.getAsJsonArray();
		String latest = null;
		String latestPublished = null;

		// Picks the most recently published version; publish timestamps are compared as strings.
		for (JsonElement element : versions) {
			if (!element.isJsonObject()) {
				continue;
			}

			JsonObject versionObject = element.getAsJsonObject();
			if (!versionObject.has("version_number") || versionObject.get("version_number").isJsonNull()) {
				continue;
			}

			String versionNumber = normalizeVersion(versionObject.get("version_number").getAsString());
			if (versionNumber.isBlank()) {
				continue;
			}

			String published = versionObject.has("date_published") && !versionObject.get("date_published").isJsonNull()
					? normalizeVersion(versionObject.get("date_published").getAsString())
					: "";

			// The first usable entry is taken even without a timestamp. Later entries replace it
			// only with a non-blank timestamp that sorts higher, so any dated entry beats an
			// undated first one.
			if (latest == null) {
				latest = versionNumber;
				latestPublished = published;
				continue;
			}

			if (!published.isBlank() && (latestPublished == null || published.compareTo(latestPublished) > 0)) {
				latest = versionNumber;
				latestPublished = published;
			}
		}

		return latest;
	}

	private HttpURLConnection openConnection() throws IOException {
		// update-check-url defaults to the public version list and can point at another server.
		URL url = URI.create(plugin.getConfig().getString("update-check-url", MODRINTH_API_URL)).toURL();
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(4000);
		connection.setReadTimeout(4000);
		connection.setRequestProperty("User-Agent", "LexCase-UpdateChecker/1.0 (" + MODRINTH_PROJECT_URL + ")");
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	/**
	 * Compares part by part as numbers, counting missing parts as zero: 1.2.10 versus 1.2.9 is
	 * positive at the third part, and 1.2 equals 1.2.0. A pre-release's -1 part puts 1.2.0-beta1
	 * before 1.2.0.
	 */
	private int compareVersions(String left, String right) {
		List<Integer> a = versionParts(left);
		List<Integer> b = versionParts(right);

		int max = Math.max(a.size(), b.size());
		for (int i = 0; i < max; i++) {
			int av = i < a.size() ? a.get(i) : 0;
			int bv = i < b.size() ? b.get(i) : 0;
			if (av == bv) {
				continue;
			}
			return Integer.compare(av, bv);
		}
		return 0;
	}

	/**
	 * Every run of digits becomes one number and all other characters only separate them, but the
	 * first '-' after a number marks a pre-release with -1, so 1.4.0-beta2 becomes
	 * [1, 4, 0, -1, 2]; null or blank input gives an empty list.
	 */
	private List<Integer> versionParts(String version) {
		List<Integer> parts = new ArrayList<>();
		if (version == null || version.isBlank()) {
			return parts;
		}

		String normalized = version.trim().toLowerCase(Locale.ROOT);
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < normalized.length(); i++) {
			char c = normalized.charAt(i);
			if (Character.isDigit(c)) {
				current.append(c);
			} else if (current.length() > 0) {
				parts.add(parsePart(current.toString()));
				current.setLength(0);
			}
			if (c == '-' && !parts.isEmpty() && !parts.contains(-1)) {
				parts.add(-1);
			}
		}

		// Flushes a digit run that reaches the end of the string.
		if (current.length() > 0) {
			parts.add(parsePart(current.toString()));
		}

		return parts;
	}

	private int parsePart(String part) {
		try {
			return Integer.parseInt(part);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private String normalizeVersion(String version) {
		return version == null ? "" : version.trim();
	}

	/**
	 * Bumping the token here invalidates any check in flight as well as the stored results.
	 */
	private synchronized void invalidateState() {
		stateToken++;
		checked = false;
		updateAvailable = false;
		currentVersion = "";
		latestVersion = "";
	}

	private long nextStateToken() {
		stateToken++;
		return stateToken;
	}
}
