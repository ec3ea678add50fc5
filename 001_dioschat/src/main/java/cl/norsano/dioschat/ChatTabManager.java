/*
 * Routes each incoming chat line into an in-memory history and decides which tab shows it.
 * receive() classifies the raw text with MessageClassifier, tracks teleport requests and repeated
 * server summaries, and stores a StoredMessage. It then trims the history per category and either
 * lets the caller show the line or adds a decorated version itself. switchTo, onChatScreenOpened,
 * onConfigChanged and onServerTransition replay the stored history through isVisible and
 * renderForTab whenever the view must change. Temporary mutes live only in a map here, permanent
 * mutes go through ChatTabsConfig, and clickable insertions from decorated lines return through
 * handleInsertion.
 */
package cl.norsano.dioschat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_408;

/**
 * Receives parsed chat messages, redirects them to the correct tab and keeps
 * the temporary per-user mute in memory only.
 */
public final class ChatTabManager {
    /**
     * Burst window for shouldKeepPrivateServerSummary; the comparison is strict, so a repeat of
     * the same key 1599 ms later is dropped, while one 1600 ms later is kept.
     */
    private static final long IDENTICAL_SERVER_SUMMARY_WINDOW_MS = 1_600L;

    private final ChatTabsConfig config;
    private final MessageClassifier classifier;
    /**
     * Holds private and non-private messages together in arrival order; trimHistory caps each of
     * the two groups separately at config.maxStoredMessages.
     */
    private final List<StoredMessage> history = new ArrayList<>();
    /**
     * Keyed by the normalized name with the trimmed name as typed as the value, so differently
     * written forms of one nick collapse into a single entry, listed in insertion order.
     */
    private final Map<String, String> temporaryMutedUsers = new LinkedHashMap<>();
    /**
     * Newest teleport request at the tail; registerPendingTeleport keeps at most one entry per
     * normalized name.
     */
    private final Deque<String> pendingTeleportSenders = new ArrayDeque<>();

    private ChatTab activeTab = ChatTab.GLOBAL;
    /**
     * Reset to zero only when the PRIVATE tab is switched to or the chat screen opens on it; a
     * server transition keeps it.
     */
    private int unreadPrivateMessages;
    /**
     * The key and time of the last kept private server summary; both are cleared in
     * onServerTransition so a new server starts without a dedupe window.
     */
    private String lastPrivateServerDedupeKey;
    private long lastPrivateServerSummaryAt;

    ChatTabManager(ChatTabsConfig config) {
        this.config = config;
        this.classifier = new MessageClassifier(config);
        // The loaded config may hide GLOBAL, so the initial tab is corrected before any message
        // arrives.
        ensureVisibleActiveTab();
    }

    public ChatTabsConfig config() {
        return config;
    }

    /** @return true if Minecraft should add the line to the vanilla chat hud. */
    public boolean receivePlayerChat(class_2561 message) {
        return receive(message, MessageOrigin.PLAYER_CHAT);
    }

    /** @return true if Minecraft should add the line to the vanilla chat hud. */
    public boolean receiveGameMessage(class_2561 message) {
        return receive(message, MessageOrigin.GAME);
    }

    /**
     * Returns true only when the caller should add the line itself, which happens for tabs without
     * custom rendering and only when the line is visible there.
     */
    private boolean receive(class_2561 message, MessageOrigin origin) {
        String rawMessage = message.getString();
        // Forwarded before any classification, so every line reaches it regardless of tab, mute or
        // visibility.
        AutoaccessCompatibility.forward(rawMessage);
        // A confirmation pops the newest pending request before the current line is stored, so it
        // cannot clear a request registered by this same line.
        if (classifier.isTeleportAcceptanceConfirmation(rawMessage)) {
            removeMostRecentPendingTeleport();
        }

        MessageCategory category = classifier.classify(rawMessage, origin);
        // Server lines never carry a sender, so the later sender-based checks and the mute check
        // receive null for them.
        String sender = category == MessageCategory.SERVER
                ? null
                : classifier.extractSender(rawMessage);
        boolean incomingPrivate = category == MessageCategory.PRIVATE
                && classifier.isIncomingPrivate(rawMessage, sender);
        PrivateAction privateAction = category == MessageCategory.PRIVATE
                ? classifier.privateAction(rawMessage, sender)
                : PrivateAction.NONE;

        ServerMessageSummary summary = category == MessageCategory.SERVER
                ? classifier.serverSummary(rawMessage)
                : null;
        String privateServerSummary = null;
        ServerSummaryTone privateServerTone = null;
        boolean showOriginalServerTextInPrivate = false;
        // shouldKeepPrivateServerSummary updates the dedupe state, so it runs last; summaries not
        // shown in private never move the burst timer.
        if (summary != null && summary.showInPrivate() && shouldKeepPrivateServerSummary(summary)) {
            privateServerSummary = summary.text();
            privateServerTone = summary.tone();
            showOriginalServerTextInPrivate = summary.showOriginalInPrivate();
        }

        // Only incoming private teleport requests with a known sender become pending, so outgoing
        // requests cannot be accepted from the tab.
        if (incomingPrivate && privateAction == PrivateAction.ACCEPT_TELEPORT && sender != null) {
            registerPendingTeleport(sender);
        }

        // Classification flags are computed once here and reused by every later rebuild. Mute
        // state is not stored, so it is read again at display time.
        StoredMessage stored = new StoredMessage(
                message.method_27661(),
                category,
                sender,
                classifier.isHiddenInTranquilo(rawMessage),
                privateAction,
                incomingPrivate,
                privateServerSummary,
                privateServerTone,
                showOriginalServerTextInPrivate,
                classifier.matchesPersonal(rawMessage, sender),
                classifier.matchesGroup(sender)
        );
        history.add(stored);
        // Trimming runs after the add, so the new message counts toward its group's limit and the
        // oldest one of that group is dropped.
        trimHistory();

        class_310 client = class_310.method_1551();
        // Unread counting is suppressed only while PRIVATE is active and field_1755 is a
        // class_408; with PRIVATE active but that screen closed, messages still count as unread.
        boolean viewingPrivate = activeTab == ChatTab.PRIVATE && client.field_1755 instanceof class_408;
        if (UnreadPolicy.shouldIncrement(category, incomingPrivate) && !viewingPrivate) {
            unreadPrivateMessages++;
            ChatTabButtons.refresh(this);
        }

        // For decorated tabs the manager adds the rendered line itself and returns false, so the
        // undecorated original is not added a second time. Hidden lines stay in history for later
        // tabs.
        if (usesCustomRendering(activeTab)) {
            if (client.field_1705 != null && isVisible(activeTab, stored)) {
                client.field_1705.method_1743().method_1812(renderForTab(stored, activeTab));
            }
            return false;
        }

        return isVisible(activeTab, stored);
    }

    private static boolean usesCustomRendering(ChatTab tab) {
        return tab == ChatTab.PRIVATE || tab == ChatTab.TRANQUIL || tab == ChatTab.PERSONAL
                || tab == ChatTab.GROUP;
    }

    public ChatTab activeTab() {
        return activeTab;
    }

    public int unreadPrivateMessages() {
        return unreadPrivateMessages;
    }

    public void switchTo(ChatTab tab, class_310 client) {
        // A hidden tab is ignored entirely: the active tab, the unread count and the displayed
        // lines stay as they were.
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

    public void onServerTransition(class_310 client) {
        // Only the teleport and dedupe state tied to the previous server is dropped; the history
        // and the unread count survive the transition.
        pendingTeleportSenders.clear();
        lastPrivateServerDedupeKey = null;
        lastPrivateServerSummaryAt = 0L;
        if (client != null && client.field_1705 != null) {
            rebuildVisibleChat(client);
        }
        ChatTabButtons.refresh(this);
    }

    public void onConfigChanged(class_310 client) {
        // Validation runs before saving, and the active tab is checked afterwards because the
        // change may have hidden it.
        config.validate();
        config.save();
        ensureVisibleActiveTab();
        rebuildVisibleChat(client);
        ChatTabButtons.refresh(this);
    }

    private void ensureVisibleActiveTab() {
        if (config.isTabVisible(activeTab)) {
            return;
        }
        // Falls back to the first visible tab in enum order; if none is visible, GLOBAL is forced
        // visible, so an active tab is always shown.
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

    public List<MuteEntry> muteEntries() {
        // Keyed by normalized name. Permanent entries go in first and temporary ones use
        // putIfAbsent, so a name present in both lists appears once with permanent=true.
        Map<String, MuteEntry> entries = new LinkedHashMap<>();
        for (String user : config.permanentMutedUsers) {
            entries.put(MessageClassifier.normalize(user), new MuteEntry(user, true));
        }
        for (String user : temporaryMutedUsers.values()) {
            entries.putIfAbsent(MessageClassifier.normalize(user), new MuteEntry(user, false));
        }
        return new ArrayList<>(entries.values());
    }

    public void addTemporaryMute(String user, class_310 client) {
        if (!validNick(user)) {
            return;
        }
        String normalized = MessageClassifier.normalize(user);
        // A name already permanently muted gets no temporary entry, yet the config is still saved
        // and the chat rebuilt.
        if (!isPermanentMuted(user)) {
            temporaryMutedUsers.put(normalized, user.trim());
        }
        onConfigChanged(client);
    }

    public void addPermanentMute(String user, class_310 client) {
        if (!validNick(user)) {
            return;
        }
        String normalized = MessageClassifier.normalize(user);
        // The temporary entry is dropped first so the name is not listed twice once it becomes
        // permanent.
        temporaryMutedUsers.remove(normalized);
        config.addEntry(ChatTabsConfig.ENTRY_MUTED_PERMANENT, config.permanentMutedUsers, user.trim(), true);
        config.setEntryEnabled(ChatTabsConfig.ENTRY_MUTED_PERMANENT, user.trim(), true);
        onConfigChanged(client);
    }

    /** Turns a mute permanent, or moves a permanent mute back to a temporary one. */
    public void setMutePermanent(String user, boolean permanent, class_310 client) {
        if (permanent) {
            addPermanentMute(user, client);
        } else {
            // The permanent entry is removed even for an invalid nick; only a valid nick is then
            // added back as temporary.
            config.removeEntry(ChatTabsConfig.ENTRY_MUTED_PERMANENT, config.permanentMutedUsers, user);
            if (validNick(user)) {
                temporaryMutedUsers.put(MessageClassifier.normalize(user), user.trim());
            }
            onConfigChanged(client);
        }
    }

    public void unmute(String user, class_310 client) {
        // No nick validation here, so any stored form can be cleared from both mute stores.
        String normalized = MessageClassifier.normalize(user);
        temporaryMutedUsers.remove(normalized);
        config.removeEntry(ChatTabsConfig.ENTRY_MUTED_PERMANENT, config.permanentMutedUsers, user);
        onConfigChanged(client);
    }

    private boolean isPermanentMuted(String user) {
        return TextMatchUtil.containsName(config.activePermanentMutedUsers(), user);
    }

    private static boolean validNick(String user) {
        // After trimming, 1 to 16 letters, digits or underscores: " a_b " passes, while "a-b" and
        // a blank string fail.
        return user != null && user.trim().matches("[A-Za-z0-9_]{1,16}");
    }

    /**
     * Returns true when the insertion was consumed. The exact OPEN_PRIVATE match is checked before
     * the prefix forms, and unknown or blank values return false.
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
            String sender = insertion.substring(ClickableNickText.MUTE_PREFIX.length()).trim();
            if (!validNick(sender)) {
                return false;
            }
            addTemporaryMute(sender, client);
            showLocalStatus(client, sender + " fue silenciado temporalmente en Tranquilo.");
            return true;
        }
        if (insertion.startsWith(ClickableNickText.REPLY_PREFIX)) {
            String sender = insertion.substring(ClickableNickText.REPLY_PREFIX.length()).trim();
            // The reply sender is not validated here; a null or blank command makes
            // openPreparedCommand return false.
            return openPreparedCommand(client, config.replyCommand(sender));
        }
        if (insertion.startsWith(ClickableNickText.TP_ACCEPT_PREFIX)) {
            String sender = insertion.substring(ClickableNickText.TP_ACCEPT_PREFIX.length()).trim();
            return handleTeleportAcceptance(sender, client);
        }
        return false;
    }

    private boolean handleTeleportAcceptance(String selectedSender, class_310 client) {
        // Only the newest pending request can be accepted. A refusal still returns true, so the
        // click counts as handled and a status message is shown instead.
        String latestSender = latestPendingTeleportSender();
        if (latestSender == null) {
            showLocalStatus(client, "No hay una solicitud de TP pendiente registrada.");
            return true;
        }
        if (!MessageClassifier.normalize(latestSender).equals(MessageClassifier.normalize(selectedSender))) {
            showLocalStatus(client, "Solo puede aceptarse la solicitud más reciente: "
                    + latestSender + ".");
            return true;
        }
        return openPreparedCommand(client, config.teleportAcceptCommand(selectedSender));
    }

    private void showLocalStatus(class_310 client, String message) {
        if (client != null && client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    /**
     * Opens a class_408 prefilled with the command instead of sending it, so the player confirms
     * it; a null client or blank command yields false.
     */
    private boolean openPreparedCommand(class_310 client, String command) {
        if (client == null || command == null || command.isBlank()) {
            return false;
        }
        client.method_1507(new class_408(command));
        return true;
    }

    private void rebuildVisibleChat(class_310 client) {
        if (client == null || client.field_1705 == null) {
            return;
        }
        class_338 chatHud = client.field_1705.method_1743();
        chatHud.method_1808(false);
        // Replays history oldest first through the same visibility and rendering rules as live
        // messages, so the result matches what receive() would have shown on this tab.
        for (StoredMessage stored : history) {
            if (isVisible(activeTab, stored)) {
                chatHud.method_1812(renderForTab(stored, activeTab));
            }
        }
        // The unread notice goes after the history, and only while the count is positive and the
        // PRIVATE tab is visible.
        if (unreadPrivateMessages > 0 && config.isTabVisible(ChatTab.PRIVATE)) {
            chatHud.method_1812(ClickableNickText.privateNotice(unreadPrivateMessages));
        }
    }

    private class_2561 renderForTab(StoredMessage stored, ChatTab tab) {
        // On PRIVATE, a server line shows either its original text or its stored summary, coloured
        // by tone.
        if (tab == ChatTab.PRIVATE && stored.category() == MessageCategory.SERVER) {
            if (stored.showOriginalServerTextInPrivate()) {
                return stored.text().method_27661();
            }
            class_124 color = switch (stored.privateServerTone()) {
                case SUCCESS -> class_124.field_1060;
                case WARNING -> class_124.field_1054;
                case ERROR -> class_124.field_1061;
                case INFO -> class_124.field_1080;
            };
            return class_2561.method_43470(stored.privateServerSummary()).method_27692(color);
        }
        if (tab == ChatTab.TRANQUIL && stored.sender() != null) {
            return ClickableNickText.decorateTranquilo(stored.text(), stored.sender());
        }
        if (tab == ChatTab.PRIVATE && stored.sender() != null) {
            // The accept option is offered only on the line of the newest pending request, so
            // older request lines lose it when the chat is rebuilt after a newer one arrives.
            boolean latest = stored.privateAction() == PrivateAction.ACCEPT_TELEPORT
                    && isLatestPendingTeleport(stored.sender());
            return ClickableNickText.decoratePrivate(
                    stored.text(),
                    stored.sender(),
                    stored.privateAction(),
                    stored.incomingPrivate(),
                    latest
            );
        }
        if ((tab == ChatTab.PERSONAL || tab == ChatTab.GROUP) && stored.sender() != null) {
            return ClickableNickText.decorateReply(stored.text(), stored.sender());
        }
        return stored.text().method_27661();
    }

    private boolean isVisible(ChatTab tab, StoredMessage stored) {
        // The mute flag is evaluated now rather than stored, so muting someone hides their earlier
        // lines on the next rebuild.
        return MessageVisibility.isVisible(
                tab,
                stored.category(),
                stored.hiddenInTranquilo(),
                isMutedInTranquilo(stored.sender()),
                stored.privateServerSummary() != null || stored.showOriginalServerTextInPrivate(),
                stored.matchesPersonal(),
                stored.matchesGroup()
        );
    }

    /**
     * Keeps only the first server summary with the same dedupe key inside a
     * short burst window.
     */
    private boolean shouldKeepPrivateServerSummary(ServerMessageSummary summary) {
        long now = System.currentTimeMillis();
        // Example: key K kept at t=0, then K again at t=900 returns false without moving the
        // window, so another K at t=1700 is kept since 1700 ≥ 1600.
        boolean identicalBurst = summary.dedupeKey().equals(lastPrivateServerDedupeKey)
                && now - lastPrivateServerSummaryAt < IDENTICAL_SERVER_SUMMARY_WINDOW_MS;
        if (identicalBurst) {
            return false;
        }
        lastPrivateServerDedupeKey = summary.dedupeKey();
        lastPrivateServerSummaryAt = now;
        return true;
    }

    private boolean isMutedInTranquilo(String sender) {
        if (sender == null) {
            return false;
        }
        return temporaryMutedUsers.containsKey(MessageClassifier.normalize(sender))
                || TextMatchUtil.containsName(config.activePermanentMutedUsers(), sender);
    }

    private void registerPendingTeleport(String sender) {
        String normalized = MessageClassifier.normalize(sender);
        // A repeat request from the same normalized name moves to the tail: [a, B] plus "b"
        // becomes [a, b].
        pendingTeleportSenders.removeIf(existing -> MessageClassifier.normalize(existing).equals(normalized));
        pendingTeleportSenders.addLast(sender);
    }

    private void removeMostRecentPendingTeleport() {
        if (!pendingTeleportSenders.isEmpty()) {
            // A confirmation carries no name here, so it is taken to match the newest pending
            // request.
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

    private void trimHistory() {
        // Private and non-private messages are capped independently, so a flood of one kind never
        // evicts the other.
        trimCategory(true);
        trimCategory(false);
    }

    private void trimCategory(boolean privateCategory) {
        int count = 0;
        for (StoredMessage stored : history) {
            if ((stored.category() == MessageCategory.PRIVATE) == privateCategory) {
                count++;
            }
        }
        // Example with maxStoredMessages 2 and history P1 G1 P2 P3: the private count is 3 and the
        // overflow 1, so the loop removes P1 and leaves G1 P2 P3.
        int overflow = count - config.maxStoredMessages;
        if (overflow <= 0) {
            return;
        }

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
     * One row of the mute list: the name as stored and whether it comes from the permanent config
     * list.
     */
    public record MuteEntry(String username, boolean permanent) {}
}
