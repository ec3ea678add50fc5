/*
 * Holds the chat settings as public fields that Gson reads and writes, loads them from the
 * organizador-d3-chat folder or an older single file, and normalizes them in validate before save
 * writes config.json and reglas.json. Per-entry on/off flags live in enabledEntries, keyed by
 * group name and normalized entry text. The add, update and remove helpers keep each list and its
 * flag map in step, and the active* getters filter a list through those flags. Rules are kept in
 * list order, with index 0 the highest priority, and can be exported to and imported from portable
 * files. Because a JSON file can set any field to null, validate must run after deserialization,
 * and save calls it itself.
 */
package cl.norsano.dioschat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Gson builds instances through the implicit no-argument constructor, so the field initializers
 * are the defaults both for a fresh install and for keys missing from the JSON.
 */
public final class ChatTabsConfig {
    /**
     * One pretty-printing instance writes indented JSON for both files and also deep-copies rules
     * in duplicateRule.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * First-release and legacy files sit directly in Fabric's config directory, while the second
     * release's files live in the sub-folder built on top of it.
     */
    private static Path configPath(String fileName) {
        return FabricLoader.getInstance().getConfigDir().resolve(fileName);
    }

    /**
     * The second release keeps its files in one folder: config.json, reglas.json,
     * clan-miembros.json and the reglas-portables sub-folder.
     */
    static Path v2ConfigFolder() {
        return configPath("organizador-d3-chat");
    }

    static Path portableRulesFolder() {
        return v2ConfigFolder().resolve("reglas-portables");
    }

    /**
     * validate remembers the value read from disk for the below-4 migration and then always resets
     * it to 5, so the next save stores 5.
     */
    public int configVersion = 5;
    /**
     * validate clamps this to 50..5000, so 20 becomes 50 and 10000 becomes 5000.
     */
    public int maxStoredMessages = 500;
    public List<String> tradeKeywords = new ArrayList<>(List.of("vendo", "compro"));
    public boolean tradeWholeWord = true;
    /**
     * validate turns null into "", trims the value and cuts it to 64 characters.
     */
    public String serverName = "";
    /**
     * Cleaned by cleanDelimiters, which compares trimmed text rather than normalized text. When
     * the group has no saved states yet, only ":" and "»" start enabled.
     */
    public List<String> chatDelimiters = new ArrayList<>(List.of(":", "»", ">", "→", "|"));
    /**
     * These marker lists go through cleanList with defaults, so an empty or all-blank list gets a
     * short built-in list back. They have no entry group in enabledEntries.
     */
    public List<String> privateMarkers = new ArrayList<>(List.of(
            "recibido de", "enviado a", "te susurra", "susurras a",
            "te ha susurrado", "mensaje privado", "[privado]", "[mp]",
            "whispers to you", "you whisper to", " -> yo]", "[yo -> ", " → yo]", "[yo → "
    ));
    public List<String> teleportRequestMarkers = new ArrayList<>(List.of(
            "solicitud de teletransporte", "solicitud de tp",
            "quiere teletransportarse a ti", "usa /tpaccept o /tpcancel",
            "te ha enviado una solicitud de teletransporte", "teleport request"
    ));
    public List<String> outgoingPrivateMarkers = new ArrayList<>(List.of(
            "enviado a", "susurras a", "you whisper to", "solicitud enviada a",
            "has enviado una solicitud", "[yo -> ", "[yo → "
    ));
    /**
     * Editable template lists: only a null list gets defaults in validate, and an emptied list
     * stays empty.
     */
    public List<String> privateMessageTemplates = new ArrayList<>(List.of(
            "Recibido de {player} » {message}",
            "{player} te susurra: {message}",
            "[{player} -> yo] {message}"
    ));
    public List<String> teleportRequestTemplates = new ArrayList<>(List.of(
            "{player} quiere teletransportarse a ti. Usa /tpaccept o /tpcancel.",
            "{player} te ha enviado una solicitud de teletransporte",
            "Solicitud de teletransporte de {player}",
            "Teleport request from {player}"
    ));
    public List<String> outgoingPrivateTemplates = new ArrayList<>(List.of(
            "Enviado a {player} » {message}",
            "Susurras a {player}: {message}",
            "[yo -> {player}] {message}"
    ));
    public List<String> privateServerIgnoreMarkers = new ArrayList<>(List.of(
            "por primera vez", "se ha conectado", "se conecto", "ha entrado", "se ha unido", "ha salido", "se desconecto",
            "joined the game", "left the game"
    ));

    /**
     * Every tab starts visible except GROUP, and validate forces GLOBAL to true.
     */
    public Map<String, Boolean> visibleTabs = defaultVisibleTabs();
    public List<String> permanentMutedUsers = new ArrayList<>();
    public List<String> personalSearchTerms = new ArrayList<>();
    public List<String> personalBlockedTerms = new ArrayList<>();
    public List<String> personalUsers = new ArrayList<>();
    public boolean personalMatchAll = false;
    public boolean personalWholeWord = true;
    public boolean personalUsersOverrideBlockedTerms = true;
    public List<String> groupUsers = new ArrayList<>();
    public String clanName = "";
    public boolean autoRememberClanMembers = true;
    public List<String> clanMessageFormats = new ArrayList<>();
    /**
     * Keyed by the DEFAULT_COMMAND_TEMPLATES keys. validate adds any missing one and keeps extra
     * keys read from the file.
     */
    public Map<String, CommandSetting> commands = new LinkedHashMap<>();
    /**
     * Group name, then normalized entry text, then enabled. A missing group or key counts as
     * enabled.
     */
    public Map<String, Map<String, Boolean>> enabledEntries = new LinkedHashMap<>();
    /**
     * Saved in reglas.json rather than config.json, so the field is transient for Gson.
     */
    public transient List<ChatRule> rules = new ArrayList<>();

    /**
     * These constants are the group keys of enabledEntries; each one pairs with one editable list
     * field.
     */
    public static final String ENTRY_TRADE = "trade";
    public static final String ENTRY_PRIVATE_INCOMING = "private_incoming";
    public static final String ENTRY_PRIVATE_OUTGOING = "private_outgoing";
    public static final String ENTRY_PRIVATE_TP = "private_tp";
    public static final String ENTRY_PRIVATE_IGNORED = "private_ignored";
    public static final String ENTRY_MUTED_PERMANENT = "muted_permanent";
    public static final String ENTRY_PERSONAL_SEARCH = "personal_search";
    public static final String ENTRY_PERSONAL_BLOCKED = "personal_blocked";
    public static final String ENTRY_PERSONAL_USERS = "personal_users";
    public static final String ENTRY_GROUP_USERS = "group_users";
    public static final String ENTRY_CHAT_DELIMITERS = "chat_delimiters";
    public static final String ENTRY_CLAN_FORMATS = "clan_formats";

    /**
     * Each command of the Comandos screen with the default template that screen shows.
     */
    private static final Map<String, String> DEFAULT_COMMAND_TEMPLATES = Map.of(
            "message", "/msg {user} ",
            "tp_request", "/tpa {user}",
            "tp_accept", "/tpaccept",
            "tp_deny", "/tpdeny {user}",
            "reply", "/r {texto}"
    );

    /**
     * If config.json is missing, the first release's file is taken as the starting point, or else
     * one of its legacy files, the d3x name being preferred over the diosesmon one; the rules come
     * from reglas.json. Any failure returns validated defaults without saving, so the bad file on
     * disk is left untouched.
     */
    public static ChatTabsConfig load() {
        try {
            // config.json is always read from and written to the v2 folder, whichever file the
            // settings came from.
            Path configPath = v2ConfigFolder().resolve("config.json");
            Files.createDirectories(configPath.getParent());

            Path sourcePath = configPath;
            if (Files.notExists(configPath)) {
                sourcePath = Stream.of("organizador-d3-chat.json", "d3x-chat-tabs.json", "diosesmon-chat-tabs.json")
                        .map(ChatTabsConfig::configPath)
                        .filter(Files::exists)
                        .findFirst()
                        .orElse(null);
            }

            // Gson returns null for an empty file, which the check below turns into a fresh
            // default instance.
            ChatTabsConfig loaded = null;
            if (sourcePath != null) {
                try (Reader reader = Files.newBufferedReader(sourcePath)) {
                    loaded = GSON.fromJson(reader, ChatTabsConfig.class);
                }
            }
            if (loaded == null) {
                loaded = new ChatTabsConfig();
            }
            // reglas.json is always read from the v2 folder. When it is absent, rules keeps the
            // empty list from its initializer, because Gson skips transient fields.
            Path rulesPath = v2ConfigFolder().resolve("reglas.json");
            if (Files.exists(rulesPath)) {
                try (Reader reader = Files.newBufferedReader(rulesPath)) {
                    ChatRule[] rules = GSON.fromJson(reader, ChatRule[].class);
                    // An empty reglas.json gives a null array, which becomes an empty list.
                    loaded.rules = rules == null ? new ArrayList<>() : new ArrayList<>(List.of(rules));
                }
            }
            loaded.validate();
            // Both files are written back after loading, so normalization and a carried-over
            // first-release file are kept on disk.
            loaded.save();
            return loaded;
        } catch (Exception exception) {
            OrganizadorD3ChatClient.LOGGER.warn("No se pudo leer la configuración; se usarán valores predeterminados.", exception);
            ChatTabsConfig fallback = new ChatTabsConfig();
            fallback.validate();
            return fallback;
        }
    }

    /**
     * Synchronized so two saves on the same instance do not interleave their writes.
     */
    public synchronized void save() {
        // Normalizing first means the files hold exactly the state validate would produce.
        validate();
        try {
            Files.createDirectories(v2ConfigFolder());
            // newBufferedWriter truncates an existing file. If this write throws, the catch is
            // reached and reglas.json is not written.
            try (Writer writer = Files.newBufferedWriter(v2ConfigFolder().resolve("config.json"))) {
                GSON.toJson(this, writer);
            }
            // Written separately because rules is transient and left out of config.json.
            try (Writer writer = Files.newBufferedWriter(v2ConfigFolder().resolve("reglas.json"))) {
                GSON.toJson(this.rules, writer);
            }
        } catch (IOException exception) {
            OrganizadorD3ChatClient.LOGGER.warn("No se pudo guardar la configuración.", exception);
        }
    }

    public void validate() {
        // Read before the overwrite below so the migration check sees the version stored in the
        // file.
        int previousConfigVersion = this.configVersion;
        this.configVersion = 5;
        this.maxStoredMessages = Math.max(50, Math.min(this.maxStoredMessages, 5000));
        this.tradeKeywords = cleanEditableList(this.tradeKeywords, List.of("vendo", "compro"));
        this.serverName = this.serverName == null ? "" : this.serverName.trim();
        if (this.serverName.length() > 64) {
            this.serverName = this.serverName.substring(0, 64);
        }
        this.chatDelimiters = cleanDelimiters(this.chatDelimiters, List.of(":", "»", ">", "→", "|"));
        // An empty list here falls back to only these two markers, which is fewer than the field
        // initializer's list.
        this.privateMarkers = cleanList(this.privateMarkers, List.of("recibido de", "enviado a"));
        this.teleportRequestMarkers = cleanList(this.teleportRequestMarkers, List.of("solicitud de teletransporte", "quiere teletransportarse a ti"));
        this.outgoingPrivateMarkers = cleanList(this.outgoingPrivateMarkers, List.of("enviado a"));
        this.privateMessageTemplates = cleanEditableList(this.privateMessageTemplates, List.of("Recibido de {player} » {message}", "{player} te susurra: {message}"));
        this.teleportRequestTemplates = cleanEditableList(this.teleportRequestTemplates, List.of("{player} quiere teletransportarse a ti. Usa /tpaccept o /tpcancel."));
        this.outgoingPrivateTemplates = cleanEditableList(this.outgoingPrivateTemplates, List.of("Enviado a {player} » {message}"));
        // For a file with version below 4, incoming templates that start like outgoing ones, such
        // as "Enviado a {player} » {message}", are dropped. If that empties the list, the three
        // defaults are restored.
        if (previousConfigVersion < 4) {
            this.privateMessageTemplates.removeIf(ChatTabsConfig::looksLikeOutgoingTemplate);
            if (this.privateMessageTemplates.isEmpty()) {
                this.privateMessageTemplates = new ArrayList<>(List.of(
                        "Recibido de {player} » {message}",
                        "{player} te susurra: {message}",
                        "[{player} -> yo] {message}"
                ));
            }
        }
        this.privateServerIgnoreMarkers = cleanEditableList(this.privateServerIgnoreMarkers, List.of("por primera vez", "se ha conectado", "ha salido"));
        // cleanNames keeps only 1 to 16 letters, digits or underscores, so "Ana María" or a
        // 17-character name is dropped.
        this.permanentMutedUsers = cleanNames(this.permanentMutedUsers);
        this.personalSearchTerms = cleanList(this.personalSearchTerms, List.of());
        this.personalBlockedTerms = cleanList(this.personalBlockedTerms, List.of());
        this.personalUsers = cleanNames(this.personalUsers);
        this.groupUsers = cleanNames(this.groupUsers);
        this.clanMessageFormats = cleanEditableList(this.clanMessageFormats, List.of());
        if (this.enabledEntries == null) {
            this.enabledEntries = new LinkedHashMap<>();
        }
        // Checked before syncing, because syncEntryStates always creates the group. On first load
        // this lets the five delimiter flags get their defaults: ":" and "»" on, the rest off.
        boolean hadDelimiterStates = this.enabledEntries.containsKey(ENTRY_CHAT_DELIMITERS);
        // Each sync rebuilds a group to match its list: old flags are kept, new entries default to
        // enabled, and flags of entries no longer listed are dropped.
        this.syncEntryStates(ENTRY_TRADE, this.tradeKeywords);
        this.syncEntryStates(ENTRY_CHAT_DELIMITERS, this.chatDelimiters);
        if (!hadDelimiterStates) {
            this.setEntryEnabled(ENTRY_CHAT_DELIMITERS, ":", true);
            this.setEntryEnabled(ENTRY_CHAT_DELIMITERS, "»", true);
            this.setEntryEnabled(ENTRY_CHAT_DELIMITERS, ">", false);
            this.setEntryEnabled(ENTRY_CHAT_DELIMITERS, "→", false);
            this.setEntryEnabled(ENTRY_CHAT_DELIMITERS, "|", false);
        }
        this.syncEntryStates(ENTRY_PRIVATE_INCOMING, this.privateMessageTemplates);
        this.syncEntryStates(ENTRY_PRIVATE_OUTGOING, this.outgoingPrivateTemplates);
        this.syncEntryStates(ENTRY_PRIVATE_TP, this.teleportRequestTemplates);
        this.syncEntryStates(ENTRY_PRIVATE_IGNORED, this.privateServerIgnoreMarkers);
        this.syncEntryStates(ENTRY_MUTED_PERMANENT, this.permanentMutedUsers);
        this.syncEntryStates(ENTRY_PERSONAL_SEARCH, this.personalSearchTerms);
        this.syncEntryStates(ENTRY_PERSONAL_BLOCKED, this.personalBlockedTerms);
        this.syncEntryStates(ENTRY_PERSONAL_USERS, this.personalUsers);
        this.syncEntryStates(ENTRY_GROUP_USERS, this.groupUsers);
        this.syncEntryStates(ENTRY_CLAN_FORMATS, this.clanMessageFormats);

        // Every command of the Comandos screen is present, and a blank template falls back to its
        // default.
        if (this.commands == null) {
            this.commands = new LinkedHashMap<>();
        }
        // An existing setting keeps its enabled flag; only a null or blank template is replaced.
        DEFAULT_COMMAND_TEMPLATES.forEach((key, template) -> {
            CommandSetting setting = this.commands.get(key);
            if (setting == null) {
                this.commands.put(key, new CommandSetting(true, template));
            } else if (setting.template == null || setting.template.isBlank()) {
                setting.template = template;
            }
        });

        if (this.rules == null) {
            this.rules = new ArrayList<>();
        }
        // Null elements are removed first so the loop can call validate on each rule.
        this.rules.removeIf(rule -> rule == null);
        for (ChatRule rule : this.rules) {
            rule.validate();
        }

        if (this.visibleTabs == null) {
            this.visibleTabs = defaultVisibleTabs();
        }
        // Starting from the defaults drops names that are not ChatTab constants and fills in
        // missing ones. For example, {"PRIVATE": false} becomes every tab true except PRIVATE and
        // GROUP, with GLOBAL forced true.
        Map<String, Boolean> normalizedTabs = defaultVisibleTabs();
        for (ChatTab tab : ChatTab.values()) {
            Boolean configured = this.visibleTabs.get(tab.name());
            if (configured != null) {
                normalizedTabs.put(tab.name(), configured);
            }
        }
        normalizedTabs.put(ChatTab.GLOBAL.name(), true);
        this.visibleTabs = normalizedTabs;
    }

    public boolean isTabVisible(ChatTab tab) {
        // GLOBAL is reported visible whatever the map holds.
        if (tab == ChatTab.GLOBAL) {
            return true;
        }
        if (this.visibleTabs == null) {
            this.visibleTabs = defaultVisibleTabs();
        }
        // A tab missing from the map counts as visible.
        return this.visibleTabs.getOrDefault(tab.name(), true);
    }

    public void setTabVisible(ChatTab tab, boolean visible) {
        if (this.visibleTabs == null) {
            this.visibleTabs = defaultVisibleTabs();
        }
        if (tab == ChatTab.GLOBAL) {
            this.visibleTabs.put(ChatTab.GLOBAL.name(), true);
            return;
        }
        this.visibleTabs.put(tab.name(), visible);
        // GLOBAL is written back as true on every call, so the map never stores it hidden.
        this.visibleTabs.put(ChatTab.GLOBAL.name(), true);
    }

    public boolean isEntryEnabled(String group, String value) {
        if (value == null) {
            return false;
        }
        if (this.enabledEntries == null) {
            this.enabledEntries = new LinkedHashMap<>();
        }
        // computeIfAbsent stores an empty map for an unknown group, so even this read can add a
        // group to enabledEntries and to the saved file.
        Map<String, Boolean> states = this.enabledEntries.computeIfAbsent(group, ignored -> new LinkedHashMap<>());
        // The lookup uses the normalized key, so spellings that normalize alike share one flag.
        return states.getOrDefault(entryKey(value), true);
    }

    public void setEntryEnabled(String group, String value, boolean enabled) {
        if (value == null) {
            return;
        }
        if (this.enabledEntries == null) {
            this.enabledEntries = new LinkedHashMap<>();
        }
        this.enabledEntries.computeIfAbsent(group, ignored -> new LinkedHashMap<>()).put(entryKey(value), enabled);
    }

    public boolean addEntry(String group, List<String> list, String value, boolean nickOnly) {
        if (list == null || value == null) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;
        // Nick-only lists accept 1 to 16 letters, digits or underscores, the same rule cleanNames
        // applies.
        if (nickOnly && !trimmed.matches("[A-Za-z0-9_]{1,16}")) return false;
        String normalized = entryKey(trimmed);
        // A value matching an existing entry re-enables that entry and returns false without
        // changing the list. true is returned only when the value is appended.
        for (String existing : list) {
            if (entryKey(existing).equals(normalized)) {
                setEntryEnabled(group, existing, true);
                return false;
            }
        }
        list.add(trimmed);
        setEntryEnabled(group, trimmed, true);
        return true;
    }

    public boolean updateEntry(String group, List<String> list, String original, String replacement, boolean nickOnly) {
        if (list == null || original == null || replacement == null) return false;
        String trimmed = replacement.trim();
        if (trimmed.isEmpty()) return false;
        if (nickOnly && !trimmed.matches("[A-Za-z0-9_]{1,16}")) return false;

        String originalKey = entryKey(original);
        String replacementKey = entryKey(trimmed);
        int originalIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            String existing = list.get(i);
            String existingKey = entryKey(existing);
            // The first entry matching original is the one replaced. Any other entry with the
            // replacement's key aborts the change, so in ["vendo", "compro"], updating "vendo" to
            // "compro" returns false.
            if (existingKey.equals(originalKey) && originalIndex < 0) {
                originalIndex = i;
            } else if (existingKey.equals(replacementKey)) {
                return false;
            }
        }
        if (originalIndex < 0) return false;
        // The flag is read before the old key is removed, so the renamed entry keeps its on/off
        // state.
        boolean enabled = isEntryEnabled(group, original);
        list.set(originalIndex, trimmed);
        if (this.enabledEntries != null) {
            Map<String, Boolean> states = this.enabledEntries.get(group);
            if (states != null) {
                states.remove(originalKey);
            }
        }
        setEntryEnabled(group, trimmed, enabled);
        return true;
    }

    public void removeEntry(String group, List<String> list, String value) {
        if (list == null || value == null) return;
        String normalized = entryKey(value);
        // Every entry with the same normalized key is removed, not only the first.
        list.removeIf(existing -> entryKey(existing).equals(normalized));
        if (this.enabledEntries != null) {
            Map<String, Boolean> states = this.enabledEntries.get(group);
            if (states != null) {
                states.remove(normalized);
            }
        }
    }

    /**
     * Keeps list order; a null list gives an empty result.
     */
    public List<String> activeEntries(String group, List<String> values) {
        List<String> active = new ArrayList<>();
        if (values == null) return active;
        for (String value : values) {
            if (isEntryEnabled(group, value)) {
                active.add(value);
            }
        }
        return active;
    }

    public List<String> activeTradeKeywords() { return activeEntries(ENTRY_TRADE, tradeKeywords); }
    public List<String> activeChatDelimiters() { return activeEntries(ENTRY_CHAT_DELIMITERS, chatDelimiters); }
    public List<String> activePrivateMessageTemplates() { return activeEntries(ENTRY_PRIVATE_INCOMING, privateMessageTemplates); }
    public List<String> activeOutgoingPrivateTemplates() { return activeEntries(ENTRY_PRIVATE_OUTGOING, outgoingPrivateTemplates); }
    public List<String> activeTeleportRequestTemplates() { return activeEntries(ENTRY_PRIVATE_TP, teleportRequestTemplates); }
    public List<String> activePrivateServerIgnoreMarkers() { return activeEntries(ENTRY_PRIVATE_IGNORED, privateServerIgnoreMarkers); }
    public List<String> activePermanentMutedUsers() { return activeEntries(ENTRY_MUTED_PERMANENT, permanentMutedUsers); }
    public List<String> activePersonalSearchTerms() { return activeEntries(ENTRY_PERSONAL_SEARCH, personalSearchTerms); }
    public List<String> activePersonalBlockedTerms() { return activeEntries(ENTRY_PERSONAL_BLOCKED, personalBlockedTerms); }
    public List<String> activePersonalUsers() { return activeEntries(ENTRY_PERSONAL_USERS, personalUsers); }
    public List<String> activeGroupUsers() { return activeEntries(ENTRY_GROUP_USERS, groupUsers); }
    public List<String> activeClanMessageFormats() { return activeEntries(ENTRY_CLAN_FORMATS, clanMessageFormats); }

    /**
     * The stored setting for a command key; an unknown key gets an enabled setting with its
     * default template, or an empty one.
     */
    CommandSetting commandSetting(String key) {
        if (this.commands == null) {
            this.commands = new LinkedHashMap<>();
        }
        // computeIfAbsent stores the new setting, so looking up an unknown key adds it to commands
        // and it is saved with them.
        return this.commands.computeIfAbsent(key,
                ignored -> new CommandSetting(true, DEFAULT_COMMAND_TEMPLATES.getOrDefault(key, "")));
    }

    String messageCommand(String user) {
        return formatCommand("message", user);
    }

    String teleportAcceptCommand(String user) {
        return formatCommand("tp_accept", user);
    }

    /**
     * A disabled command gives "", which callers report as disabled. A null user becomes empty.
     */
    private String formatCommand(String key, String user) {
        CommandSetting setting = commandSetting(key);
        // With the default "message" template, messageCommand("Steve") gives "/msg Steve ",
        // trailing space included.
        return setting.enabled ? setting.template.replace("{user}", user == null ? "" : user) : "";
    }

    /**
     * The new rule goes at the top of the list (rule 1), so it starts with the highest priority.
     */
    ChatRule addRule() {
        ChatRule rule = ChatRule.newRule(null);
        // Inserting at index 0 shifts every existing rule one place lower.
        this.rules.add(0, rule);
        return rule;
    }

    /**
     * Swaps the rule with its neighbour; nothing happens when either index is out of range.
     */
    void moveRule(int index, int delta) {
        // For example, index 2 with delta -1 swaps rules 2 and 1, moving the rule one place up.
        int target = index + delta;
        if (index >= 0 && index < this.rules.size() && target >= 0 && target < this.rules.size()) {
            Collections.swap(this.rules, index, target);
        }
    }

    void removeRule(ChatRule rule) {
        this.rules.remove(rule);
    }

    /**
     * The copy shares nothing with the original, gets a new id and is placed right after it.
     */
    ChatRule duplicateRule(ChatRule rule) {
        // The JSON round trip copies every serialized field into new objects.
        ChatRule copy = GSON.fromJson(GSON.toJson(rule), ChatRule.class);
        copy.id = UUID.randomUUID().toString();
        int index = this.rules.indexOf(rule);
        // A rule that is not in the list gets its copy appended at the end.
        this.rules.add(index < 0 ? this.rules.size() : index + 1, copy);
        return copy;
    }

    /**
     * The *.d3reglas.json files of the portable rules folder, sorted by name.
     */
    List<Path> portableRuleFiles() {
        if (Files.notExists(portableRulesFolder())) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(portableRulesFolder())) {
            // Sorted by path, and the exported names use yyyy-MM-dd_HH-mm-ss, so exported files
            // come out oldest first.
            return files.filter(path -> path.getFileName().toString().endsWith(".d3reglas.json")).sorted().toList();
        } catch (IOException exception) {
            OrganizadorD3ChatClient.LOGGER.warn("No se pudo leer la carpeta de reglas portables.", exception);
            return List.of();
        }
    }

    /**
     * Writes every rule into a new file named after the date and time.
     */
    Path exportPortableRules() throws Exception {
        // Uses the local time zone with one-second resolution.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        Path path = portableRulesFolder().resolve("reglas-" + stamp + ".d3reglas.json");
        // The version stored in the file comes from the bundled fabric.mod.json.
        PortableRulesFile.write(path, this.rules, modVersion());
        return path;
    }

    /**
     * Replace puts the file's rules in place of all rules and returns their count; merge adds the
     * rules whose id is not present yet and returns how many it added.
     */
    int importPortableRules(Path path, boolean replace) throws Exception {
        List<ChatRule> imported = PortableRulesFile.read(path);
        if (replace) {
            // Replacing takes a new list of the imported rules.
            this.rules = new ArrayList<>(imported);
            return imported.size();
        }
        Set<String> ids = new HashSet<>();
        this.rules.forEach(rule -> ids.add(rule.id));
        int added = 0;
        for (ChatRule rule : imported) {
            // Set.add returns false both for ids already present and for ids repeated in the file.
            // With existing ids {a, b} and a file holding b, c, c, only one c is added and 1 is
            // returned.
            if (ids.add(rule.id)) {
                this.rules.add(rule);
                added++;
            }
        }
        return added;
    }

    private static String modVersion() throws IOException {
        // Any failure here, including a missing resource, propagates out of exportPortableRules.
        try (Reader reader = new InputStreamReader(ChatTabsConfig.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject().get("version").getAsString();
        }
    }

    private void syncEntryStates(String group, List<String> values) {
        if (this.enabledEntries == null) {
            this.enabledEntries = new LinkedHashMap<>();
        }
        // For example, old flags {vendo: false, viejo: false} and the list [vendo, nuevo] give
        // {vendo: false, nuevo: true}, with keys in normalized form and in list order.
        Map<String, Boolean> previous = this.enabledEntries.get(group);
        Map<String, Boolean> normalized = new LinkedHashMap<>();
        if (values != null) {
            for (String value : values) {
                String key = entryKey(value);
                normalized.put(key, previous == null ? true : previous.getOrDefault(key, true));
            }
        }
        this.enabledEntries.put(group, normalized);
    }

    private static String entryKey(String value) {
        // A null value is keyed as the normalized empty string.
        return MessageClassifier.normalize(value == null ? "" : value);
    }

    private static boolean looksLikeOutgoingTemplate(String value) {
        String normalized = entryKey(value);
        // The prefixes are compared against the normalized text and each ends with a space, so the
        // marker must be followed by more text.
        return normalized.startsWith("enviado a ")
                || normalized.startsWith("susurras a ")
                || normalized.startsWith("[yo -> ")
                || normalized.startsWith("[yo → ")
                || normalized.startsWith("you whisper to ");
    }

    /**
     * Only a null list is replaced by the defaults. An empty list stays empty because cleanList is
     * then given no defaults.
     */
    private static List<String> cleanEditableList(List<String> values, List<String> defaults) {
        if (values == null) {
            return cleanList(defaults, List.of());
        }

        return cleanList(values, List.of());
    }

    /**
     * Entries are trimmed, blanks and nulls are skipped, and the first spelling of each normalized
     * form is kept, so [" vendo ", "vendo", ""] becomes ["vendo"].
     */
    private static List<String> cleanList(List<String> values, List<String> defaults) {
        List<String> source = values == null ? defaults : values;
        Set<String> seen = new LinkedHashSet<>();
        List<String> result = new ArrayList<>();
        for (String value : source) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String normalized = MessageClassifier.normalize(trimmed);
            if (seen.add(normalized)) {
                result.add(trimmed);
            }
        }

        // The fallback applies only when defaults are given, and the recursive call passes none.
        if (result.isEmpty() && !defaults.isEmpty()) {
            return cleanList(defaults, List.of());
        }
        return result;
    }

    private static List<String> cleanDelimiters(List<String> values, List<String> defaults) {
        List<String> source = values == null ? defaults : values;
        Set<String> seen = new LinkedHashSet<>();
        List<String> result = new ArrayList<>();
        for (String value : source) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // Delimiters are cut to 8 characters, so ten colons become eight.
            if (trimmed.length() > 8) {
                trimmed = trimmed.substring(0, 8);
            }
            if (seen.add(trimmed)) {
                result.add(trimmed);
            }
        }
        // Unlike cleanList, an empty result here is always replaced by the cleaned defaults.
        if (result.isEmpty()) {
            return cleanDelimiters(defaults, List.of());
        }
        return result;
    }

    private static List<String> cleanNames(List<String> values) {
        // Duplicates are removed before the nick pattern filters out the rest.
        List<String> cleaned = cleanList(values, List.of());
        List<String> names = new ArrayList<>();
        for (String value : cleaned) {
            String candidate = value.trim();
            if (candidate.matches("[A-Za-z0-9_]{1,16}")) {
                names.add(candidate);
            }
        }
        return names;
    }

    private static Map<String, Boolean> defaultVisibleTabs() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (ChatTab tab : ChatTab.values()) {
            // Every tab starts visible except GROUP.
            result.put(tab.name(), tab != ChatTab.GROUP);
        }
        return result;
    }
}
