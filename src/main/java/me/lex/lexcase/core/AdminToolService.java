/*
 * Serves admin tooling for the plugin's data folder: gathering statistics from the case manager
 * and both storages, writing timestamped zip snapshots of the config, key and luck files plus
 * locale YAML, listing those zips newest first, and extracting a zip back into the data folder.
 * Export and backup archives have the same content and differ only in target folder and name
 * prefix, both going through createArchive, which streams each existing SnapshotSource into the
 * zip under its relative path. Restore reverses this by resolving each entry name against the data
 * folder. The only shared state is the fixed folder paths set in the constructor.
 */
package me.lex.lexcase.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import me.lex.lexcase.LexCasePlugin;
import me.lex.lexcase.storage.KeyStorage;
import me.lex.lexcase.storage.LuckStorage;

public final class AdminToolService {

    /**
     * Second-resolution stamp used in archive names; two archives made within the same second are
     * told apart by the nanoTime hex suffix that createArchive appends.
     */
    private static final DateTimeFormatter ARCHIVE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Paths relative to the data folder, used both to find each file on disk and as its zip entry
     * name; entries whose file does not exist are skipped when an archive is written.
     */
    private static final List<String> SNAPSHOT_FILES = List.of(
            "config.yml",
            "keys.yml",
            "keys.yml.bak",
            "luck.yml",
            "luck.yml.bak"
    );

    private final LexCasePlugin plugin;
    private final Path dataFolder;
    private final Path exportsFolder;
    private final Path backupsFolder;

    public AdminToolService(LexCasePlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.dataFolder = plugin.getDataFolder().toPath();
        // Only paths are stored here; the folders themselves are created on first archive write,
        // and listing a folder that does not exist yet yields an empty list.
        this.exportsFolder = dataFolder.resolve("exports");
        this.backupsFolder = dataFolder.resolve("backups");
    }

    public AdminStatistics collectStatistics() {
        CaseManager caseManager = plugin.getCaseManager();
        KeyStorage keyStorage = plugin.getKeyStorage();
        LuckStorage luckStorage = plugin.getLuckStorage();
        int rewardCount = 0;
        // Null rarities add no drops here but are still counted by getRarities().size() below, so
        // rarityCount can be larger than the number of rarities that contributed to rewardCount.
        for (RarityDefinition rarity : caseManager.getRarities()) {
            if (rarity != null) {
                rewardCount += rarity.drops().size();
            }
        }

        // Only the three main files are measured; the .bak copies and locale files that archives
        // include are not part of these sizes.
        long configBytes = fileSize(dataFolder.resolve("config.yml"));
        long keysBytes = fileSize(dataFolder.resolve("keys.yml"));
        long luckBytes = fileSize(dataFolder.resolve("luck.yml"));

        return new AdminStatistics(
                caseManager.getSetupCount(),
                caseManager.getRarities().size(),
                rewardCount,
                caseManager.getActiveSessionCount(),
                keyStorage.getPlayerCount(),
                keyStorage.getTotalKeys(),
                luckStorage.getPlayerCount(),
                luckStorage.getTotalBalance(),
                luckStorage.getTotalRareBonus(),
                luckStorage.getTotalTierDebt(),
                configBytes,
                keysBytes,
                luckBytes,
                caseManager.isCaseSystemOperational()
        );
    }

    public Path createExportArchive() throws IOException {
        return createArchive(exportsFolder, "lexcase-export");
    }

    public Path createBackupArchive() throws IOException {
        return createArchive(backupsFolder, "lexcase-backup");
    }

    public List<Path> listBackups() throws IOException {
        return listArchives(backupsFolder);
    }

    public List<Path> listExports() throws IOException {
        return listArchives(exportsFolder);
    }

    /**
     * Relies on listBackups sorting by modification time, newest first, so index 0 is the most
     * recent; empty when the folder is missing or holds no zip files.
     */
    public Optional<Path> latestBackup() throws IOException {
        List<Path> backups = listBackups();
        return backups.isEmpty() ? Optional.empty() : Optional.of(backups.get(0));
    }

    /**
     * Tries candidates in a fixed order and returns the first that exists, or null if none does or
     * the input is blank. For "snap" the order is snap, data/snap, exports/snap, backups/snap,
     * then snap.zip and the same three folders with snap.zip. A bare relative candidate is
     * resolved against the process working directory, so it is checked before the plugin folders.
     */
    public Path resolveArchivePath(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        List<Path> candidates = new ArrayList<>();
        Path direct = Path.of(trimmed);
        candidates.add(direct);
        // An absolute path would resolve to itself against any folder, so the folder-relative
        // candidates are only added for relative input.
        if (!direct.isAbsolute()) {
            candidates.add(dataFolder.resolve(trimmed));
            candidates.add(exportsFolder.resolve(trimmed));
            candidates.add(backupsFolder.resolve(trimmed));
        }
        // The suffix check ignores case, so "Backup.ZIP" is not given a second ".zip".
        if (!trimmed.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            Path withZip = Path.of(trimmed + ".zip");
            candidates.add(withZip);
            if (!withZip.isAbsolute()) {
                candidates.add(dataFolder.resolve(trimmed + ".zip"));
                candidates.add(exportsFolder.resolve(trimmed + ".zip"));
                candidates.add(backupsFolder.resolve(trimmed + ".zip"));
            }
        }

        return candidates.stream()
                .filter(Files::exists)
                .findFirst()
                .orElse(null);
    }

    /**
     * Fails with IOException unless the path exists and its file name ends in .zip. Every file
     * entry overwrites the matching file in the data folder; files the archive does not contain
     * are left as they are, and directory entries are skipped.
     */
    public void restoreArchive(Path archive) throws IOException {
        Objects.requireNonNull(archive, "archive");
        if (!Files.exists(archive)) {
            throw new IOException("Archive does not exist: " + archive);
        }
        if (!archive.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IOException("Archive must be a .zip file: " + archive);
        }
        Files.createDirectories(dataFolder);
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Normalizing removes ".." segments before the prefix check, so an entry such as
                // "../x.yml" resolves outside the data folder and aborts the restore; entries
                // already extracted before it stay written.
                Path target = dataFolder.resolve(entry.getName()).normalize();
                if (!target.startsWith(dataFolder)) {
                    throw new IOException("Rejected suspicious archive entry: " + entry.getName());
                }
                // Nested entries such as locale files need their parent directories created before
                // the copy.
                Files.createDirectories(target.getParent());
                // The zip stream reports end of data at the end of the current entry, so this
                // copies exactly one entry's bytes.
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Name is sanitized prefix, timestamp and nanoTime hex joined by dashes, plus ".zip"; both
     * callers pass prefixes that sanitize leaves unchanged.
     */
    private Path createArchive(Path folder, String prefix) throws IOException {
        Files.createDirectories(folder);
        String name = sanitize(prefix) + "-" + ARCHIVE_TIME.format(LocalDateTime.now()) + "-" + Long.toHexString(System.nanoTime()) + ".zip";
        Path target = folder.resolve(name);

        // An IOException while reading any source ends the write and propagates to the caller; the
        // archive file already created at target is not removed here.
        try (ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(target))) {
            for (SnapshotSource source : snapshotSources()) {
                if (!Files.exists(source.path())) {
                    continue;
                }
                ZipEntry entry = new ZipEntry(source.archivePath());
                // Entries keep the source file's modification time rather than the time the
                // archive is made.
                entry.setTime(Files.getLastModifiedTime(source.path()).toMillis());
                zout.putNextEntry(entry);
                try (InputStream in = Files.newInputStream(source.path())) {
                    in.transferTo(zout);
                }
                zout.closeEntry();
            }
        }
        return target;
    }

    /**
     * Not recursive: only regular files directly in the folder whose names end in .zip, in any
     * case, are returned, newest modification time first.
     */
    private List<Path> listArchives(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(folder)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                    .sorted(Comparator.comparingLong(this::lastModifiedSafe).reversed())
                    .toList();
        }
    }

    /**
     * A file whose modification time cannot be read counts as 0, so it sorts last in the
     * newest-first listings.
     */
    private long lastModifiedSafe(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            return 0L;
        }
    }

    private long fileSize(Path path) {
        try {
            return Files.exists(path) ? Files.size(path) : 0L;
        } catch (IOException ex) {
            return 0L;
        }
    }

    /**
     * The fixed file list comes first, then every .yml file anywhere below locales. Their entry
     * names are made relative to the data folder with backslashes turned into forward slashes, so
     * a Windows path like locales\en.yml is stored as locales/en.yml.
     */
    private List<SnapshotSource> snapshotSources() throws IOException {
        List<SnapshotSource> sources = new ArrayList<>();
        for (String relative : SNAPSHOT_FILES) {
            sources.add(new SnapshotSource(dataFolder.resolve(relative), relative));
        }

        Path localesDir = dataFolder.resolve("locales");
        if (Files.exists(localesDir)) {
            try (Stream<Path> stream = Files.walk(localesDir)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".yml"))
                        .forEach(path -> sources.add(new SnapshotSource(path, dataFolder.relativize(path).toString().replace('\\', '/'))));
            }
        }
        return sources;
    }

    /**
     * Lowercases, replaces every character outside a-z, 0-9, '.', '_' and '-' with '-', collapses
     * dash runs and strips leading or trailing '-', '_' and '.'. For example "My Backup!" becomes
     * "my-backup-" and then "my-backup"; input that ends up empty falls back to "lexcase".
     */
    private String sanitize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "lexcase";
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        normalized = normalized.replaceAll("[^a-z0-9._-]", "-");
        normalized = normalized.replaceAll("-+", "-");
        normalized = normalized.replaceAll("^[-_.]+|[-_.]+$", "");
        return normalized.isBlank() ? "lexcase" : normalized;
    }

    /**
     * Pairs a file on disk with the entry name it gets inside the zip.
     */
    private record SnapshotSource(Path path, String archivePath) {
    }
}
