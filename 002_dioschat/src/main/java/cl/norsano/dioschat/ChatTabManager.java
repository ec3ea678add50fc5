/*
 * Keeps a bounded history of received chat lines and decides, per tab, whether and how each one is
 * shown in the chat HUD. receive classifies a line, detects clan data, evaluates the user rules
 * and stores the result as a StoredMessage. It pushes the line to the HUD only when it is visible
 * in the active tab. Tab switches, opening the chat screen, config edits and clan changes rebuild
 * the HUD from history through rebuildVisibleChat and renderForTab. Mute lists, clan members, the
 * queue of pending teleport requesters and the unread private counter are shared state read while
 * filtering and rendering. Clicks on rendered nicks come back through handleInsertion.
 */
package cl.norsano.dioschat;

import java.awt.Desktop;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_408;
import net.minecraft.class_5250;

public final class ChatTabManager {
    private static final long IDENTICAL_SERVER_SUMMARY_WINDOW_MS = 1_600L;

    private final ChatTabsConfig config;
    private final MessageClassifier classifier;
    private final ClanMemberStore clanMembers;
    private final List<StoredMessage> history = new ArrayList<>();
    /**
     * Keyed by the normalized nick, with the trimmed nick as typed kept as the value; insertion
     * order is the order shown in the mute list.
     */
    private final Map<String, String> temporaryMutedUsers = new LinkedHashMap<>();
    /**
     * Requesters of pending teleports, with the most recent at the tail; registerPendingTeleport
     * keeps each normalized nick at most once.
     */
    private final Deque<String> pendingTeleportSenders = new ArrayDeque<>();
    private ChatTab activeTab = ChatTab.GLOBAL;
    /**
     * Counts private lines received while the private tab was not being viewed; it is reset to
     * zero whenever the private tab is shown.
     */
    private int unreadPrivateMessages;
    private String lastPrivateServerDedupeKey;
    private long lastPrivateServerSummaryAt;

    ChatTabManager(ChatTabsConfig config) {
        this(config, ClanMemberStore.load());
    }

    /**
     * A null store falls back to an in-memory one, and the active tab is corrected at once in case
     * the config hides GLOBAL.
     */
    ChatTabManager(ChatTabsConfig config, ClanMemberStore clanMembers) {
        this.config = config;
        this.classifier = new MessageClassifier(config);
        this.clanMembers = clanMembers == null ? ClanMemberStore.inMemory() : clanMembers;
        ensureVisibleActiveTab();
    }

    public ChatTabsConfig config() {
        return config;
    }

    public boolean receivePlayerChat(class_2561 message) {
        return receive(message, MessageOrigin.PLAYER_CHAT);
    }

    public boolean receiveGameMessage(class_2561 message) {
        return receive(message, MessageOrigin.GAME);
    }

    /**
     * Runs the whole pipeline for one line: teleport bookkeeping, parsing, classification, rule
     * evaluation, clan tracking, storage, unread counting and the live HUD append.
     */
    private boolean receive(class_2561 message, MessageOrigin origin) {
        String raw = message.getString();
        // A confirmation drops the newest pending request before this line is processed, so it
        // cannot affect a request registered by the same line.
        if (classifier.isTeleportAcceptanceConfirmation(raw)) {
            removeMostRecentPendingTeleport();
        }
        ChatLineParser.Parsed parsed = ChatLineParser.parse(raw, config);
        ClanDetector.Result clanResult = ClanDetector.detect(raw, parsed, config);
        MessageCategory category = classifier.classify(raw, origin);
        // Server lines get no sender from the classifier; the clan detector can still supply one
        // on the next step.
        String sender = category == MessageCategory.SERVER ? null : classifier.extractSender(raw);
        if ((sender == null || sender.isBlank()) && clanResult.sender() != null && !clanResult.sender().isBlank()) {
            sender = clanResult.sender();
        }
        // A clan line that the classifier saw as server text becomes TRADE when its parsed body
        // contains any active trade keyword (whole word if tradeWholeWord is set), otherwise
        // NO_TRADE.
        if (category == MessageCategory.SERVER && clanResult.clanMessage() && sender != null) {
            category = TextMatchUtil.containsAny(parsed.message(), config.activeTradeKeywords(), config.tradeWholeWord) ? MessageCategory.TRADE : MessageCategory.NO_TRADE;
        }
        boolean incomingPrivate = category == MessageCategory.PRIVATE && classifier.isIncomingPrivate(raw, sender);
        PrivateAction privateAction = category == MessageCategory.PRIVATE ? classifier.privateAction(raw, sender) : PrivateAction.NONE;
        String privateServerSummary = null;
        ServerSummaryTone privateServerTone = null;
        boolean showOriginalServerTextInPrivate = false;

        String serverRuleType = category == MessageCategory.SERVER ? ServerMessageParser.ruleType(raw) : "";
        // Only incoming private requests with a known sender are queued, so outgoing requests
        // never become acceptable.
        if (incomingPrivate && privateAction == PrivateAction.ACCEPT_TELEPORT && sender != null) {
            registerPendingTeleport(sender);
        }

        RuleContext ruleContext = new RuleContext(raw, parsed.author(), parsed.message(), sender, clanResult.clan(),
                clanResult.rank(), config.serverName, parsed.delimiter(), ruleCategory(category), serverRuleType);
        // Values captured by the clan detector are added as extra rule variables next to the fixed
        // context fields.
        clanResult.captures().forEach(ruleContext::put);
        RuleEvaluation ruleEvaluation = RuleEngine.evaluate(config.rules, ruleContext);

        // Remembering the sender here keeps the store up to date, and matchesClan below also
        // consults it for lines that are not clan lines themselves.
        if (config.autoRememberClanMembers && clanResult.clanMessage() && sender != null) {
            clanMembers.observe(sender);
        }
        boolean matchesClan = clanResult.clanMessage() || clanMembers.containsActive(sender);
        StoredMessage stored = new StoredMessage(message.method_27661(), category, sender, classifier.isHiddenInTranquilo(raw), privateAction, incomingPrivate, privateServerSummary, privateServerTone, showOriginalServerTextInPrivate, classifier.matchesPersonal(raw, sender), classifier.matchesGroup(sender), matchesClan, ruleEvaluation);
        history.add(stored);
        // Trimming after every add keeps the history within the per-category limits enforced by
        // trimHistory.
        trimHistory();

        class_310 client = class_310.method_1551();
        // The private tab only counts as being read while it is active and the current screen is a
        // class_408; otherwise new private lines are counted.
        boolean viewingPrivate = activeTab == ChatTab.PRIVATE && client.field_1755 instanceof class_408;
        // A rule that hides the line in the private tab also keeps it out of the unread count.
        boolean hiddenByRuleInPrivate = stored.ruleEvaluation().display(ChatTab.PRIVATE).mode() == RuleActionMode.HIDE;
        if (!hiddenByRuleInPrivate && UnreadPolicy.shouldIncrement(category, incomingPrivate) && !viewingPrivate) {
            unreadPrivateMessages++;
            ChatTabButtons.refresh(this);
        }

        // Only lines visible in the active tab are appended live; the other tabs pick them up from
        // history on their next rebuild.
        if (client.field_1705 != null && isVisible(activeTab, stored)) {
            client.field_1705.method_1743().method_1812(renderForTab(stored, activeTab));
        }
        return false;
    }

    public ChatTab activeTab() {
        return activeTab;
    }

    public int unreadPrivateMessages() {
        return unreadPrivateMessages;
    }

    /**
     * Requests for hidden tabs are ignored. The private counter is cleared before rebuilding, so
     * the unread notice is not appended for the tab being opened.
     */
    public void switchTo(ChatTab tab, class_310 client) {
        if (!config.isTabVisible(tab)) {
            return;
        }
        activeTab = tab;
        if (tab == ChatTab.PRIVATE) {
            unreadPrivateMessages = 0;
        }
        rebuildVisibleChat(client);
        ChatTabButtons.refresh(this);
    }

    public void onChatScreenOpened(class_310 client) {
        ensureVisibleActiveTab();
        if (activeTab == ChatTab.PRIVATE) {
            unreadPrivateMessages = 0;
        }
        rebuildVisibleChat(client);
        ChatTabButtons.refresh(this);
    }

    /**
     * Pending teleports and the server summary dedupe state belong to the previous server and are
     * dropped; history is kept and replayed.
     */
    public void onServerTransition(class_310 client) {
        pendingTeleportSenders.clear();
        lastPrivateServerDedupeKey = null;
        lastPrivateServerSummaryAt = 0L;
        if (client != null && client.field_1705 != null) {
            rebuildVisibleChat(client);
        }
        ChatTabButtons.refresh(this);
    }

    /**
     * Config is validated and saved before the rules are re-run on history, and the active tab is
     * fixed before the rebuild so the rebuild uses a visible tab.
     */
    public void onConfigChanged(class_310 client) {
        config.validate();
        config.save();
        reevaluateHistoryRules();
        ensureVisibleActiveTab();
        rebuildVisibleChat(client);
        ChatTabButtons.refresh(this);
    }

    /**
     * Recalcula las reglas sobre el texto original guardado al recibir el mensaje.
     */
    private void reevaluateHistoryRules() {
        // Only the rule evaluation is replaced. Category, sender and the match flags keep the
        // values computed when the line arrived, including a category changed by the clan rule in
        // receive.
        for (int i = 0; i < history.size(); i++) {
            StoredMessage stored = history.get(i);
            String raw = stored.text().getString();
            ChatLineParser.Parsed parsed = ChatLineParser.parse(raw, config);
            ClanDetector.Result clan = ClanDetector.detect(raw, parsed, config);
            String serverType = stored.category() == MessageCategory.SERVER ? ServerMessageParser.ruleType(raw) : "";
            RuleContext context = new RuleContext(raw, parsed.author(), parsed.message(), stored.sender(), clan.clan(), clan.rank(), config.serverName, parsed.delimiter(), ruleCategory(stored.category()), serverType);
            clan.captures().forEach(context::put);
            RuleEvaluation evaluation = RuleEngine.evaluate(config.rules, context);
            history.set(i, new StoredMessage(stored.text(), stored.category(), stored.sender(), stored.hiddenInTranquilo(), stored.privateAction(), stored.incomingPrivate(), stored.privateServerSummary(), stored.privateServerTone(), stored.showOriginalServerTextInPrivate(), stored.matchesPersonal(), stored.matchesGroup(), stored.matchesClan(), evaluation));
        }
    }

    /**
     * Picks the first visible tab in enum order. If every tab is hidden, GLOBAL is made visible
     * again so there is always a tab to show.
     */
    private void ensureVisibleActiveTab() {
        if (config.isTabVisible(activeTab)) {
            return;
        }
        for (ChatTab tab : ChatTab.values()) {
            if (config.isTabVisible(tab)) {
                activeTab = tab;
                return;
            }
        }
        config.setTabVisible(ChatTab.GLOBAL, true);
        activeTab = ChatTab.GLOBAL;
    }

    public List<String> temporaryMutedUsers() {
        return new ArrayList<>(temporaryMutedUsers.values());
    }

    /** Vista única de permanentes y temporales. */
    public List<MuteEntry> muteEntries() {
        // Permanent entries go in first, so a nick in both lists (same normalized key) appears
        // once, marked permanent.
        Map<String, MuteEntry> entries = new LinkedHashMap<>();
        for (String user : config.permanentMutedUsers) {
            entries.put(MessageClassifier.normalize(user), new MuteEntry(user, true));
        }
        for (String user : temporaryMutedUsers.values()) {
            entries.putIfAbsent(MessageClassifier.normalize(user), new MuteEntry(user, false));
        }
        return new ArrayList<>(entries.values());
    }

    /**
     * An invalid nick changes nothing. A nick already muted permanently is not added as temporary,
     * but the config is still saved and the view rebuilt.
     */
    public void addTemporaryMute(String user, class_310 client) {
        if (!validNick(user)) return;
        String key = MessageClassifier.normalize(user);
        if (!isPermanentMuted(user)) {
            temporaryMutedUsers.put(key, user.trim());
        }
        onConfigChanged(client);
    }

    /**
     * The temporary entry is removed first, so a nick that becomes permanent is not listed twice.
     */
    public void addPermanentMute(String user, class_310 client) {
        if (!validNick(user)) return;
        String key = MessageClassifier.normalize(user);
        temporaryMutedUsers.remove(key);
        config.addEntry(ChatTabsConfig.ENTRY_MUTED_PERMANENT, config.permanentMutedUsers, user.trim(), true);
        config.setEntryEnabled(ChatTabsConfig.ENTRY_MUTED_PERMANENT, user.trim(), true);
        onConfigChanged(client);
    }

    /**
     * Demoting removes the permanent entry before the nick check, then re-adds the nick as a
     * temporary mute only if it is a valid nick.
     */
    public void setMutePermanent(String user, boolean permanent, class_310 client) {
        if (permanent) {
            addPermanentMute(user, client);
        } else {
            config.removeEntry(ChatTabsConfig.ENTRY_MUTED_PERMANENT, config.permanentMutedUsers, user);
            if (validNick(user)) {
                temporaryMutedUsers.put(MessageClassifier.normalize(user), user.trim());
            }
            onConfigChanged(client);
        }
    }

    /**
     * Removes the nick from both lists; removing an absent nick just leads to the same save and
     * rebuild.
     */
    public void unmute(String user, class_310 client) {
        String key = MessageClassifier.normalize(user);
        temporaryMutedUsers.remove(key);
        config.removeEntry(ChatTabsConfig.ENTRY_MUTED_PERMANENT, config.permanentMutedUsers, user);
        onConfigChanged(client);
    }

    private boolean isPermanentMuted(String user) {
        return TextMatchUtil.containsName(config.activePermanentMutedUsers(), user);
    }

    public List<ClanMember> clanMembers() {
        return clanMembers.members();
    }

    /**
     * Clan changes only rebuild the view; they do not go through onConfigChanged, so rules are not
     * re-evaluated here.
     */
    public void addManualClanMember(String user, class_310 client) {
        if (!validNick(user)) return;
        clanMembers.addManual(user);
        rebuildVisibleChat(client);
    }

    public void setClanMemberActive(String user, boolean active, class_310 client) {
        clanMembers.setActive(user, active);
        rebuildVisibleChat(client);
    }

    public void removeClanMember(String user, class_310 client) {
        clanMembers.remove(user);
        rebuildVisibleChat(client);
    }

    public boolean openConfigFolder() {
        try {
            if (!Desktop.isDesktopSupported()) return false;
            // Any failure, including an unsupported open action, is logged and reported as false
            // rather than thrown.
            Desktop.getDesktop().open(ChatTabsConfig.v2ConfigFolder().toFile());
            return true;
        } catch (Exception exception) {
            OrganizadorD3ChatClient.LOGGER.warn("No se pudo abrir la carpeta de configuración.", exception);
            return false;
        }
    }

    public boolean openPortableRulesFolder() {
        try {
            // The folder is created before the desktop check, so it exists even when false is
            // returned.
            Files.createDirectories(ChatTabsConfig.portableRulesFolder());
            if (!Desktop.isDesktopSupported()) return false;
            Desktop.getDesktop().open(ChatTabsConfig.portableRulesFolder().toFile());
            return true;
        } catch (Exception exception) {
            OrganizadorD3ChatClient.LOGGER.warn("No se pudo abrir la carpeta de reglas portables.", exception);
            return false;
        }
    }

    /**
     * After trimming, 1 to 16 letters, digits or underscores: " Alex_9 " passes, while "a-b" and a
     * 17-character nick do not.
     */
    private static boolean validNick(String user) {
        return user != null && user.trim().matches("[A-Za-z0-9_]{1,16}");
    }

    /**
     * Dispatches clickable text by prefix. It returns true when the click was handled, even if
     * only a status line was shown. It returns false for blank text, an unknown prefix or a bad
     * nick.
     */
    public boolean handleInsertion(String insertion, class_310 client) {
        if (insertion == null || insertion.isBlank()) {
            return false;
        }
        if (ClickableNickText.OPEN_PRIVATE.equals(insertion)) {
            switchTo(ChatTab.PRIVATE, client);
            return true;
        }
        if (insertion.startsWith(ClickableNickText.MUTE_PREFIX)) {
            String user = insertion.substring(ClickableNickText.MUTE_PREFIX.length()).trim();
            if (!validNick(user)) return false;
            addTemporaryMute(user, client);
            showLocalStatus(client, user + " fue silenciado temporalmente en Tranquilo.");
            return true;
        }
        if (insertion.startsWith(ClickableNickText.MESSAGE_PREFIX)) {
            String user = insertion.substring(ClickableNickText.MESSAGE_PREFIX.length()).trim();
            if (!validNick(user)) return false;
            String command = config.messageCommand(user);
            if (command.isBlank()) {
                showLocalStatus(client, "El comando de mensaje privado está desactivado en Config > Comandos.");
                return true;
            }
            return openPreparedCommand(client, command);
        }
        if (insertion.startsWith(ClickableNickText.TP_ACCEPT_PREFIX)) {
            String requested = insertion.substring(ClickableNickText.TP_ACCEPT_PREFIX.length()).trim();
            return handleTeleportAcceptance(requested, client);
        }
        return false;
    }

    /**
     * The command check comes first. Then only the newest pending requester may be accepted,
     * compared by normalized nick. With queue [A, B], clicking A's link shows B as the only
     * acceptable request.
     */
    private boolean handleTeleportAcceptance(String selectedSender, class_310 client) {
        String command = config.teleportAcceptCommand(selectedSender);
        if (command.isBlank()) {
            showLocalStatus(client, "El comando para aceptar TP está desactivado en Config > Comandos.");
            return true;
        }
        String latestSender = latestPendingTeleportSender();
        if (latestSender == null) {
            showLocalStatus(client, "No hay una solicitud de TP pendiente registrada.");
            return true;
        }
        if (!MessageClassifier.normalize(latestSender).equals(MessageClassifier.normalize(selectedSender))) {
            showLocalStatus(client, "Solo puede aceptarse la solicitud más reciente: " + latestSender + ".");
            return true;
        }
        return openPreparedCommand(client, command);
    }

    /**
     * Does nothing while client or client.field_1724 is null.
     */
    private void showLocalStatus(class_310 client, String message) {
        if (client != null && client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    /**
     * Opens a new class_408 with the command as its text; this method does not send the command
     * itself.
     */
    private boolean openPreparedCommand(class_310 client, String command) {
        if (client == null || command == null || command.isBlank()) return false;
        client.method_1507(new class_408(command));
        return true;
    }

    /**
     * Reconstruye el chat visible de la pestaña activa a partir del historial guardado.
     */
    private void rebuildVisibleChat(class_310 client) {
        // Without a client or a HUD there is nothing to rebuild, and the history is left as it is.
        if (client == null || client.field_1705 == null) {
            return;
        }
        class_338 chatHud = client.field_1705.method_1743();
        // Called before the replay below, so the HUD shows the active tab's lines in history
        // order.
        chatHud.method_1808(false);
        for (StoredMessage stored : history) {
            if (isVisible(activeTab, stored)) {
                chatHud.method_1812(renderForTab(stored, activeTab));
            }
        }
        // The unread notice goes after the replayed lines, and only while the private tab is
        // enabled.
        if (unreadPrivateMessages > 0 && config.isTabVisible(ChatTab.PRIVATE)) {
            chatHud.method_1812(ClickableNickText.privateNotice(unreadPrivateMessages));
        }
    }

    /**
     * Picks the base text in order: rule replacement, rule-styled original, private-tab server
     * summary, decorated private line, then a plain copy. After that it adds the clickable nick
     * and the teleport accept link where they apply.
     */
    private class_2561 renderForTab(StoredMessage stored, ChatTab tab) {
        RuleDisplay ruleDisplay = stored.ruleEvaluation() == null ? RuleDisplay.none() : stored.ruleEvaluation().display(tab);
        class_2561 base;
        boolean privateAlreadyDecorated = false;
        if (ruleDisplay.mode() == RuleActionMode.REPLACE) {
            base = applyRuleStyle(class_2561.method_43470(ruleDisplay.replacement()), ruleDisplay);
        } else if (ruleDisplay.mode() == RuleActionMode.SHOW_ORIGINAL) {
            base = applyRuleStyle(stored.text(), ruleDisplay);
        } else if (tab == ChatTab.PRIVATE && stored.category() == MessageCategory.SERVER && stored.privateServerSummary() != null) {
            if (stored.showOriginalServerTextInPrivate()) {
                base = stored.text().method_27661();
            } else {
                ServerSummaryTone tone = stored.privateServerTone() == null ? ServerSummaryTone.INFO : stored.privateServerTone();
                class_124 color = switch (tone) {
                    case SUCCESS -> class_124.field_1060;
                    case WARNING -> class_124.field_1054;
                    case ERROR -> class_124.field_1061;
                    case INFO -> class_124.field_1080;
                };
                base = class_2561.method_43470(stored.privateServerSummary()).method_27692(color);
            }
        } else if (tab == ChatTab.PRIVATE && stored.sender() != null && stored.category() == MessageCategory.PRIVATE) {
            // The accept link is marked as latest only when this sender is at the tail of the
            // pending queue.
            boolean latest = stored.privateAction() == PrivateAction.ACCEPT_TELEPORT && isLatestPendingTeleport(stored.sender());
            base = ClickableNickText.decoratePrivate(stored.text(), stored.sender(), stored.privateAction(), stored.incomingPrivate(), latest);
            privateAlreadyDecorated = true;
        } else {
            base = stored.text().method_27661();
        }
        String clickableUser = stored.sender();
        if ((clickableUser == null || clickableUser.isBlank()) && stored.ruleEvaluation() != null) {
            // When there is no sender, the rule variable "user" supplies the clickable nick.
            clickableUser = stored.ruleEvaluation().variables().get("user");
        }
        // decoratePrivate already made the nick clickable, so a private line is not decorated a
        // second time.
        if (clickableUser != null && !clickableUser.isBlank() && !privateAlreadyDecorated) {
            base = ClickableNickText.decorateMessageNick(base, clickableUser);
            if (tab == ChatTab.PRIVATE && stored.privateAction() == PrivateAction.ACCEPT_TELEPORT) {
                base = ClickableNickText.appendTeleportAccept(base, clickableUser, isLatestPendingTeleport(clickableUser));
            }
        }
        return base;
    }

    /**
     * These labels are the category values rule conditions are compared with.
     */
    private static String ruleCategory(MessageCategory category) {
        if (category == null) return "";
        return switch (category) {
            case SERVER -> "Servidor";
            case PRIVATE -> "Privado";
            case TRADE -> "Comercio";
            case NO_TRADE -> "General";
        };
    }

    /**
     * A rule display mode other than DEFAULT decides alone: HIDE hides the line, while
     * SHOW_ORIGINAL and REPLACE show it even if the category filters would hide it.
     */
    private boolean isVisible(ChatTab tab, StoredMessage stored) {
        boolean fallback = MessageVisibility.isVisible(tab, stored.category(), stored.hiddenInTranquilo(), isMutedInTranquilo(stored.sender()), stored.privateServerSummary() != null || stored.showOriginalServerTextInPrivate(), stored.matchesPersonal(), stored.matchesGroup(), stored.matchesClan());
        if (stored.ruleEvaluation() == null) return fallback;
        return switch (stored.ruleEvaluation().display(tab).mode()) {
            case HIDE -> false;
            case SHOW_ORIGINAL, REPLACE -> true;
            case DEFAULT -> fallback;
        };
    }

    private boolean shouldKeepPrivateServerSummary(ServerMessageSummary summary) {
        long now = System.currentTimeMillis();
        boolean identicalBurst = summary.dedupeKey().equals(lastPrivateServerDedupeKey) && now - lastPrivateServerSummaryAt < IDENTICAL_SERVER_SUMMARY_WINDOW_MS;
        if (identicalBurst) {
            return false;
        }
        lastPrivateServerDedupeKey = summary.dedupeKey();
        lastPrivateServerSummaryAt = now;
        return true;
    }

    /**
     * Temporary mutes are matched by normalized key, permanent ones through TextMatchUtil against
     * the active permanent list.
     */
    private boolean isMutedInTranquilo(String sender) {
        if (sender == null) return false;
        return temporaryMutedUsers.containsKey(MessageClassifier.normalize(sender)) || TextMatchUtil.containsName(config.activePermanentMutedUsers(), sender);
    }

    /**
     * A repeated request moves the nick to the tail: queue [A, B] plus a new request from A gives
     * [B, A].
     */
    private void registerPendingTeleport(String sender) {
        String key = MessageClassifier.normalize(sender);
        pendingTeleportSenders.removeIf(existing -> MessageClassifier.normalize(existing).equals(key));
        pendingTeleportSenders.addLast(sender);
    }

    /**
     * A confirmation does not name who was accepted, so the newest request is removed.
     */
    private void removeMostRecentPendingTeleport() {
        if (!pendingTeleportSenders.isEmpty()) {
            pendingTeleportSenders.removeLast();
        }
    }

    private String latestPendingTeleportSender() {
        return pendingTeleportSenders.peekLast();
    }

    private boolean isLatestPendingTeleport(String sender) {
        String latest = latestPendingTeleportSender();
        return latest != null && MessageClassifier.normalize(latest).equals(MessageClassifier.normalize(sender));
    }

    /**
     * First caps the whole list at twice maxStoredMessages, then caps private and non-private
     * lines at maxStoredMessages each, oldest first. With max 100, 150 non-private lines and 40
     * private lines, 190 lines pass the overall cap and the 50 oldest non-private lines are then
     * dropped.
     */
    private void trimHistory() {
        // Mantiene un búfer amplio para reconstruir la vista, con límites separados por categoría.
        while (history.size() > config.maxStoredMessages * 2) history.remove(0);
        trimCategory(true);
        trimCategory(false);
    }

    private void trimCategory(boolean privateCategory) {
        int count = 0;
        // The category test is a boolean comparison, so private lines are checked against true and
        // every other category against false.
        for (StoredMessage stored : history) if ((stored.category() == MessageCategory.PRIVATE) == privateCategory) count++;
        int overflow = count - config.maxStoredMessages;
        if (overflow <= 0) return;
        Iterator<StoredMessage> iterator = history.iterator();
        while (iterator.hasNext() && overflow > 0) {
            StoredMessage stored = iterator.next();
            if ((stored.category() == MessageCategory.PRIVATE) == privateCategory) {
                iterator.remove();
                overflow--;
            }
        }
    }

    /**
     * A null source becomes an empty text. Uppercasing rebuilds a plain literal from the string,
     * so the source's own styling is lost; the colour is applied first and bold after it.
     */
    private static class_2561 applyRuleStyle(class_2561 source, RuleDisplay display) {
        class_2561 effective = source == null ? class_2561.method_43473() : source;
        class_5250 styled = display != null && display.uppercase()
                ? class_2561.method_43470(effective.getString().toUpperCase(Locale.ROOT))
                : effective.method_27661();
        class_124 color = formattingFor(display == null ? RuleTextColor.DEFAULT : display.color());
        if (color != null) styled.method_27692(color);
        if (display != null && display.bold()) styled.method_27692(class_124.field_1067);
        return styled;
    }

    /**
     * A null or DEFAULT colour returns null, which tells applyRuleStyle to leave the colour
     * unchanged.
     */
    private static class_124 formattingFor(RuleTextColor color) {
        if (color == null || color == RuleTextColor.DEFAULT) return null;
        return switch (color) {
            case WHITE -> class_124.field_1068;
            case GRAY -> class_124.field_1080;
            case DARK_GRAY -> class_124.field_1063;
            case YELLOW -> class_124.field_1054;
            case GOLD -> class_124.field_1065;
            case GREEN -> class_124.field_1060;
            case DARK_GREEN -> class_124.field_1077;
            case AQUA -> class_124.field_1075;
            case DARK_AQUA -> class_124.field_1062;
            case BLUE -> class_124.field_1078;
            case DARK_BLUE -> class_124.field_1058;
            case RED -> class_124.field_1061;
            case DARK_RED -> class_124.field_1079;
            case LIGHT_PURPLE -> class_124.field_1076;
            case DARK_PURPLE -> class_124.field_1064;
            case BLACK -> class_124.field_1074;
            case DEFAULT -> null;
        };
    }

    /** Mensajes recientes del historial, del más nuevo al más antiguo, con sus variables de captura. */
    public List<CapturedMessage> recentCapturedMessages(int limit) {
        // The limit is clamped to 1..200, so 0 gives 1 and 500 gives 200. Each line is parsed
        // again from its stored text, and the clan sender fills in a missing stored sender before
        // the body-based user detection runs.
        int max = Math.max(1, Math.min(200, limit));
        List<CapturedMessage> result = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0 && result.size() < max; i--) {
            StoredMessage stored = history.get(i);
            String raw = stored.text().getString();
            ChatLineParser.Parsed parsed = ChatLineParser.parse(raw, config);
            ClanDetector.Result clan = ClanDetector.detect(raw, parsed, config);
            String user = stored.sender();
            if ((user == null || user.isBlank()) && clan.sender() != null && !clan.sender().isBlank()) user = clan.sender();
            user = CaptureVariableDetector.detectUser(parsed.message(), user);
            String serverType = stored.category() == MessageCategory.SERVER ? ServerMessageParser.ruleType(raw) : "";
            result.add(new CapturedMessage(raw, parsed.message(), parsed.author(), user, clan.clan(),
                    ruleCategory(stored.category()), serverType, parsed.delimiter()));
        }
        return result;
    }

    /** Mensaje recibido, con las variables extraídas de él. */
    public record CapturedMessage(String raw, String message, String author, String user, String clan,
                                  String category, String serverType, String delimiter) {}

    /** Entrada visual de una persona silenciada, sea temporal o permanente. */
    public record MuteEntry(String username, boolean permanent) {}

}
