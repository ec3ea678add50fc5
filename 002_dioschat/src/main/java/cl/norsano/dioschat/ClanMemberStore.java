/*
 * Keeps the clan member list in memory, keyed by trimmed lower-case nick, and mirrors it to a
 * pretty-printed JSON array through Gson. load reads clan-miembros.json from the config folder and
 * creates the file when it is absent. inMemory builds a store with no path, whose saves do
 * nothing. The non-private methods are synchronized on the store. addManual, clear, setActive and
 * remove save right after changing an entry. observe saves for a new member, but for a known one
 * only after a long enough gap since its last sighting.
 */
package cl.norsano.dioschat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ClanMemberStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * observe saves a known member only when 60 seconds or more have passed since that member was
     * last seen. Sightings closer together update memory alone.
     */
    private static final long SAVE_LAST_SEEN_INTERVAL_MS = 60_000L;

    private final Path path;
    /**
     * Insertion order is kept, so the JSON file lists members in the order they were first added
     * or read.
     */
    private final Map<String, ClanMember> members = new LinkedHashMap<>();

    private ClanMemberStore(Path path) {
        this.path = path;
    }

    static ClanMemberStore load() {
        Path path = ChatTabsConfig.v2ConfigFolder().resolve("clan-miembros.json");
        ClanMemberStore store = new ClanMemberStore(path);
        store.read();
        return store;
    }

    static ClanMemberStore inMemory() {
        return new ClanMemberStore(null);
    }

    /**
     * Sorted by lower-case nick, so 'ana' comes before 'Bob'. The list is unmodifiable and holds
     * copies, so callers cannot change stored entries.
     */
    synchronized List<ClanMember> members() {
        return members.values().stream()
                .sorted(Comparator.comparing(member -> member.username.toLowerCase(Locale.ROOT)))
                .map(ClanMemberStore::copy)
                .toList();
    }

    /**
     * A nick that fails the format check, such as one over 16 characters or with inner spaces, is
     * reported as not active without a lookup.
     */
    synchronized boolean containsActive(String username) {
        if (!validNick(username)) {
            return false;
        }
        ClanMember member = members.get(key(username));
        return member != null && member.active;
    }

    synchronized void observe(String username) {
        if (!validNick(username)) {
            return;
        }
        long now = System.currentTimeMillis();
        String key = key(username);
        ClanMember member = members.get(key);
        boolean shouldSave = false;
        if (member == null) {
            member = new ClanMember(username.trim(), "AUTOMATICO", now);
            members.put(key, member);
            shouldSave = true;
        } else {
            // A known member seen with different capitalisation takes the latest spelling, while
            // its key stays the same.
            if (!member.username.equals(username.trim())) {
                member.username = username.trim();
            }
            // Example: last seen at 100000 ms and seen again at 150000 ms gives 50000, below the
            // interval, so only memory changes. A sighting at 160000 instead would save.
            if (now - member.lastSeenEpochMs >= SAVE_LAST_SEEN_INTERVAL_MS) {
                shouldSave = true;
            }
            member.lastSeenEpochMs = now;
        }
        if (shouldSave) {
            save();
        }
    }

    /**
     * Returns true only when a new entry is created. An existing entry, even an inactive or
     * automatic one, becomes an active manual entry and is saved, and the method returns false.
     */
    synchronized boolean addManual(String username) {
        if (!validNick(username)) {
            return false;
        }
        long now = System.currentTimeMillis();
        String key = key(username);
        ClanMember existing = members.get(key);
        if (existing != null) {
            existing.username = username.trim();
            existing.source = "MANUAL";
            existing.active = true;
            existing.lastSeenEpochMs = now;
            if (existing.firstSeenEpochMs <= 0) {
                existing.firstSeenEpochMs = now;
            }
            save();
            return false;
        }
        members.put(key, new ClanMember(username.trim(), "MANUAL", now));
        save();
        return true;
    }

    /**
     * A null or unknown nick finds no entry and changes nothing.
     */
    synchronized void setActive(String username, boolean active) {
        ClanMember member = members.get(key(username));
        if (member == null) {
            return;
        }
        member.active = active;
        save();
    }

    synchronized void remove(String username) {
        if (members.remove(key(username)) != null) {
            save();
        }
    }

    synchronized void clear() {
        members.clear();
        save();
    }

    private void read() {
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            if (Files.notExists(path)) {
                // A missing file is written at once as an empty array.
                save();
                return;
            }
            try (Reader reader = Files.newBufferedReader(path)) {
                ClanMember[] loaded = GSON.fromJson(reader, ClanMember[].class);
                // An empty file makes Gson return null, which leaves the store empty.
                if (loaded == null) {
                    return;
                }
                // Entries without a valid nick are dropped, and a later entry with the same
                // lower-case key replaces an earlier one.
                for (ClanMember member : loaded) {
                    if (member == null || !validNick(member.username)) {
                        continue;
                    }
                    if (member.source == null || member.source.isBlank()) {
                        member.source = "AUTOMATICO";
                    }
                    members.put(key(member.username), member);
                }
            }
        } catch (Exception exception) {
            OrganizadorD3ChatClient.LOGGER.warn("No se pudo leer clan-miembros.json", exception);
            // The next save rewrites the file, so the unreadable one is kept aside first.
            try {
                // A failed copy is ignored, and the store keeps whatever entries were already
                // loaded.
                Files.copy(path, path.resolveSibling("clan-miembros.json.bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Rewrites the whole file from the current entries in insertion order. Write errors are only
     * logged, so memory can run ahead of disk.
     */
    synchronized void save() {
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(new ArrayList<>(members.values()), writer);
            }
        } catch (IOException exception) {
            OrganizadorD3ChatClient.LOGGER.warn("No se pudo guardar clan-miembros.json", exception);
        }
    }

    private static ClanMember copy(ClanMember source) {
        ClanMember result = new ClanMember();
        result.username = source.username;
        result.source = source.source;
        result.active = source.active;
        result.firstSeenEpochMs = source.firstSeenEpochMs;
        result.lastSeenEpochMs = source.lastSeenEpochMs;
        return result;
    }

    /**
     * Trimming and Locale.ROOT lower-casing make ' Alex ' and 'alex' the same entry. Null maps to
     * an empty key that no valid entry uses.
     */
    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean validNick(String value) {
        return value != null && value.trim().matches("[A-Za-z0-9_]{1,16}");
    }
}
