/*
 * Sorts raw chat lines into MessageCategory values and works out who sent them. It combines
 * configurable templates and markers from ChatTabsConfig with built-in patterns for Spanish
 * private, teleport and whisper formats. Template checks run on the raw text. Marker and
 * fixed-pattern checks run on the output of normalize, so they ignore color codes, accents, case
 * and extra spaces. The public methods keep no state between calls; the only outside value read is
 * the client's own username, which is fetched fresh each time.
 */
package cl.norsano.dioschat;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

final class MessageClassifier {
    /**
     * Matches a name of up to 16 letters, digits or underscores before », ›, ≫, >> or →, found
     * anywhere in the line. For example, "[VIP] Steve » hola" gives "Steve".
     */
    private static final Pattern DIOSESMON_SENDER = Pattern.compile("(?iu)([a-z0-9_]{1,16})\\s*(?:»|›|≫|>>|→)");
    private static final Pattern ANGLE_SENDER = Pattern.compile("^\\s*<([A-Za-z0-9_]{1,16})>");
    /**
     * Skips any number of leading bracketed tags, so "[VIP] [Admin] Steve: hola" gives "Steve".
     */
    private static final Pattern COLON_SENDER = Pattern.compile("^(?:\\s*\\[[^]]+]\\s*)*([A-Za-z0-9_]{1,16})\\s*:");
    /**
     * Matches bracketed arrow lines such as "[Steve -> yo]" and takes the name on the left.
     */
    private static final Pattern BRACKET_ARROW_SENDER = Pattern.compile(
            "(?iu)\\[\\s*([a-z0-9_]{1,16})\\s*(?:->|→)\\s*(?:yo|me|[a-z0-9_]{1,16})\\s*]"
    );
    private static final Pattern WHISPER_SENDER = Pattern.compile(
            "(?iu)([a-z0-9_]{1,16})\\s+(?:te\\s+susurra|te\\s+ha\\s+susurrado|te\\s+dice|whispers\\s+to\\s+you)"
    );
    /**
     * Matches a name, then a request verb, then a teleport word within 100 characters. For
     * example, "Steve quiere teletransportarse a ti" gives "Steve".
     */
    private static final Pattern TELEPORT_SENDER_BEFORE = Pattern.compile(
            "(?iu)(?:el\\s+(?:usuario|jugador)\\s+)?([a-z0-9_]{1,16})\\s+" +
                    "(?:te\\s+ha\\s+(?:enviado|mandado|solicitado)|quiere|desea|solicita|has\\s+requested)" +
                    ".{0,100}(?:teletransporte|teletransportarse|teleport)"
    );
    /**
     * Matches the request phrase first, then a name after de, por or from within 60 characters.
     * For example, "Solicitud de teletransporte de Steve" gives "Steve".
     */
    private static final Pattern TELEPORT_SENDER_AFTER = Pattern.compile(
            "(?iu)(?:solicitud\\s+de\\s+(?:teletransporte|tp)|teleport\\s+request)" +
                    ".{0,60}(?:de|por|from)\\s+([a-z0-9_]{1,16})"
    );
    /**
     * The fixed formats need the phrase at the start of the line or after whitespace. They ignore
     * case, so they work on raw and normalized text alike.
     */
    private static final Pattern DIOSESMON_TELEPORT_REQUEST = Pattern.compile(
            "(?iu)(?:^|\\s)([a-z0-9_]{1,16})\\s+quiere\\s+teletransportarse\\s+a\\s+ti\\.?\\s+usa\\s+/tpaccept\\s+o\\s+/tpcancel\\.?"
    );
    private static final Pattern DIOSESMON_PRIVATE_RECEIVED = Pattern.compile(
            "(?iu)(?:^|\\s)recibido\\s+de\\s+([a-z0-9_]{1,16})\\s*[»›]"
    );
    private static final Pattern DIOSESMON_PRIVATE_SENT = Pattern.compile(
            "(?iu)(?:^|\\s)enviado\\s+a\\s+([a-z0-9_]{1,16})\\s*[»›]"
    );
    private static final Pattern TELEPORT_ACCEPTED = Pattern.compile(
            "(?iu)solicitud\\s+de\\s+(?:teletransporte|transporte|tp)\\s+(?:ha\\s+sido\\s+)?aceptada\\.?"
    );

    private final ChatTabsConfig config;

    MessageClassifier(ChatTabsConfig config) {
        this.config = config;
    }

    MessageCategory classify(String rawMessage, MessageOrigin origin) {
        ChatLineParser.Parsed publicLine = ChatLineParser.parse(rawMessage, config);
        // An exact server author wins over every private and trade check.
        if (publicLine.exactServerAuthor()) {
            return MessageCategory.SERVER;
        }

        String normalized = normalize(publicLine.message());
        // Lines that hit an ignore marker or connection noise skip private detection entirely,
        // even if they read like a private message.
        if (isIgnoredPrivateServerMessage(normalized)) {
            // The third argument is true only when no sender was parsed and the raw line looks
            // explicitly server-generated. The fourth is true when any public sender can be found.
            return PublicMessageRouter.route(
                    normalized,
                    origin,
                    publicLine.sender() == null && ServerMessageParser.looksExplicitlyServerGenerated(rawMessage),
                    publicLine.sender() != null || extractPublicSender(rawMessage) != null,
                    config.activeTradeKeywords(),
                    config.tradeWholeWord
            );
        }

        // Templates are tried on the raw line, and fixed patterns and markers on the normalized
        // one. Any hit makes the line PRIVATE.
        if (
                matchesPrivateTemplate(rawMessage)
                        || matchesTeleportTemplate(rawMessage)
                        || isDiosesmonPrivateReceived(normalized)
                        || isDiosesmonPrivateSent(normalized)
                        || isDiosesmonTeleportRequest(normalized)
                        || isPrivateMarker(normalized)
                        || isTeleportMarker(normalized)
        ) {
            return MessageCategory.PRIVATE;
        }

        return PublicMessageRouter.route(
                normalized,
                origin,
                publicLine.sender() == null && ServerMessageParser.looksExplicitlyServerGenerated(rawMessage),
                publicLine.sender() != null || extractPublicSender(rawMessage) != null,
                config.activeTradeKeywords(),
                config.tradeWholeWord
        );
    }

    String extractSender(String rawMessage) {
        // Teleport templates come before incoming private templates, which come before outgoing
        // ones. The first match decides, and its player name gets the raw line's casing back.
        TemplateMatcher.Match template = TemplateMatcher.firstMatch(rawMessage, config.activeTeleportRequestTemplates());
        if (!template.matched()) {
            template = TemplateMatcher.firstMatch(rawMessage, config.activePrivateMessageTemplates());
        }
        if (!template.matched()) {
            template = TemplateMatcher.firstMatch(rawMessage, config.activeOutgoingPrivateTemplates());
        }
        if (template.matched() && template.player() != null) {
            return preservePlayerCase(rawMessage, template.player());
        }
        // Without a template, the built-in patterns come next. After them, an exact server author
        // yields null instead of a sender.
        String patternSender = extractPatternSender(rawMessage);
        if (patternSender != null) {
            return patternSender;
        }

        ChatLineParser.Parsed publicLine = ChatLineParser.parse(rawMessage, config);
        if (publicLine.exactServerAuthor()) {
            return null;
        }
        if (publicLine.sender() != null) {
            return publicLine.sender();
        }
        return extractPublicSender(rawMessage);
    }

    String extractPublicSender(String rawMessage) {
        ChatLineParser.Parsed publicLine = ChatLineParser.parse(rawMessage, config);
        if (publicLine.exactServerAuthor()) {
            return null;
        }
        if (publicLine.sender() != null) {
            return publicLine.sender();
        }

        // Falls back in order: the arrow form anywhere, then <name> at the start, then a name
        // before a colon.
        String plain = rawMessage == null ? "" : rawMessage;
        Matcher diosesmon = DIOSESMON_SENDER.matcher(plain);
        if (diosesmon.find()) {
            return diosesmon.group(1);
        }

        Matcher angle = ANGLE_SENDER.matcher(plain);
        if (angle.find()) {
            return angle.group(1);
        }

        Matcher colon = COLON_SENDER.matcher(plain);
        if (colon.find()) {
            return colon.group(1);
        }
        return null;
    }

    PrivateAction privateAction(String rawMessage, String sender) {
        if (sender == null || sender.isBlank()) {
            return PrivateAction.NONE;
        }
        String normalized = normalize(rawMessage);
        // A teleport line offers acceptance only when it is incoming. An outgoing one falls
        // through to the reply checks and, if those fail too, gets NONE.
        if (
                (matchesTeleportTemplate(rawMessage)
                        || isDiosesmonTeleportRequest(normalized)
                        || isTeleportMarker(normalized))
                        && isIncomingPrivate(rawMessage, sender)
        ) {
            return PrivateAction.ACCEPT_TELEPORT;
        }
        if (
                !matchesPrivateTemplate(rawMessage)
                        && !isDiosesmonPrivateReceived(normalized)
                        && !isDiosesmonPrivateSent(normalized)
                        && !isPrivateMarker(normalized)
        ) {
            return PrivateAction.NONE;
        }
        return PrivateAction.REPLY;
    }

    boolean isIncomingPrivate(String rawMessage, String sender) {
        String normalized = normalize(rawMessage);
        // Outgoing templates and the sent format make the line outgoing. Received and teleport
        // formats make it incoming. Outgoing markers are checked next. Only then does the name
        // decide: the line is outgoing if the sender equals the own username, and incoming if
        // either name is unknown.
        if (TemplateMatcher.firstMatch(rawMessage, config.activeOutgoingPrivateTemplates()).matched()) {
            return false;
        }
        if (isDiosesmonPrivateSent(normalized)) {
            return false;
        }
        if (isDiosesmonPrivateReceived(normalized)
                || isDiosesmonTeleportRequest(normalized)
                || matchesTeleportTemplate(rawMessage)) {
            return true;
        }

        for (String marker : config.outgoingPrivateMarkers) {
            String normalizedMarker = normalize(marker).trim();
            if (!normalizedMarker.isEmpty() && normalized.contains(normalizedMarker)) {
                return false;
            }
        }
        String ownUsername = ownUsername();
        return sender == null || ownUsername.isEmpty() || !normalize(sender).equals(ownUsername);
    }

    boolean isTeleportAcceptanceConfirmation(String rawMessage) {
        return TELEPORT_ACCEPTED.matcher(normalize(rawMessage)).find();
    }

    ServerMessageSummary serverSummary(String rawMessage) {
        ServerMessageSummary summary = ServerMessageParser.analyze(rawMessage);
        if (isIgnoredPrivateServerMessage(normalize(rawMessage))) {
            // Ignored lines keep their text, tone, dedupe key and hide flag, but both middle flags
            // are forced to false.
            return new ServerMessageSummary(
                    summary.text(),
                    summary.tone(),
                    summary.dedupeKey(),
                    false,
                    false,
                    summary.hideInTranquilo()
            );
        }
        return summary;
    }

    boolean isHiddenInTranquilo(String rawMessage) {
        return false;
    }

    boolean matchesPersonal(String rawMessage, String sender) {
        ChatLineParser.Parsed publicLine = ChatLineParser.parse(rawMessage, config);
        return PersonalFilter.matches(publicLine.message(), sender, config);
    }

    boolean matchesGroup(String sender) {
        return PersonalFilter.matchesGroup(sender, config);
    }

    private boolean matchesPrivateTemplate(String rawMessage) {
        return TemplateMatcher.firstMatch(rawMessage, config.activePrivateMessageTemplates()).matched()
                || TemplateMatcher.firstMatch(rawMessage, config.activeOutgoingPrivateTemplates()).matched();
    }

    private boolean matchesTeleportTemplate(String rawMessage) {
        return TemplateMatcher.firstMatch(rawMessage, config.activeTeleportRequestTemplates()).matched();
    }

    private boolean isPrivateMarker(String normalizedMessage) {
        for (String marker : config.privateMarkers) {
            String normalizedMarker = normalize(marker).trim();
            if (!normalizedMarker.isEmpty() && normalizedMessage.contains(normalizedMarker)) {
                return true;
            }
        }

        // The bracketed-arrow heuristic needs a known own username. It then accepts a line that
        // contains that name, " yo" or "me ", so "[steve -> yo] hola" passes.
        boolean hasPrivateArrow = normalizedMessage.contains(" -> ") || normalizedMessage.contains(" → ");
        boolean looksBracketed = normalizedMessage.contains("[") && normalizedMessage.contains("]");
        if (hasPrivateArrow && looksBracketed) {
            String username = ownUsername();
            return !username.isEmpty()
                    && (normalizedMessage.contains(username)
                    || normalizedMessage.contains(" yo") || normalizedMessage.contains("me "));
        }

        return false;
    }

    private boolean isTeleportMarker(String normalizedMessage) {
        for (String marker : config.teleportRequestMarkers) {
            String normalizedMarker = normalize(marker).trim();
            if (!normalizedMarker.isEmpty() && normalizedMessage.contains(normalizedMarker)) {
                return true;
            }
        }
        return false;
    }

    private boolean isIgnoredPrivateServerMessage(String normalizedMessage) {
        for (String marker : config.activePrivateServerIgnoreMarkers()) {
            String normalizedMarker = normalize(marker).trim();
            if (!normalizedMarker.isEmpty() && normalizedMessage.contains(normalizedMarker)) {
                return true;
            }
        }
        // Connection notices also count as ignored, even when no marker is configured.
        return ServerMessageParser.isPlayerConnectionNoise(normalizedMessage);
    }

    private String extractPatternSender(String rawMessage) {
        // Fixed formats are tried before the looser teleport, whisper and bracket patterns, so
        // "recibido de Steve »" is not taken by a broader match. The raw text is searched, so the
        // returned name keeps its casing.
        String plain = rawMessage == null ? "" : rawMessage;
        Matcher received = DIOSESMON_PRIVATE_RECEIVED.matcher(plain);
        if (received.find()) {
            return received.group(1);
        }
        Matcher sent = DIOSESMON_PRIVATE_SENT.matcher(plain);
        if (sent.find()) {
            return sent.group(1);
        }
        Matcher exactTp = DIOSESMON_TELEPORT_REQUEST.matcher(plain);
        if (exactTp.find()) {
            return exactTp.group(1);
        }
        Matcher tpBefore = TELEPORT_SENDER_BEFORE.matcher(plain);
        if (tpBefore.find()) {
            return tpBefore.group(1);
        }
        Matcher tpAfter = TELEPORT_SENDER_AFTER.matcher(plain);
        if (tpAfter.find()) {
            return tpAfter.group(1);
        }
        Matcher whisper = WHISPER_SENDER.matcher(plain);
        if (whisper.find()) {
            return whisper.group(1);
        }
        Matcher bracket = BRACKET_ARROW_SENDER.matcher(plain);
        if (bracket.find()) {
            return bracket.group(1);
        }
        return null;
    }

    private static String preservePlayerCase(String rawMessage, String normalizedPlayer) {
        if (rawMessage == null) {
            return normalizedPlayer;
        }
        // Finds the first whole-word, case-insensitive occurrence in the raw line and returns its
        // spelling, so "steve" in "Steve te susurra" gives "Steve". The lookarounds stop "steve"
        // from matching inside "steve2".
        Matcher matcher = Pattern.compile(
                "(?i)(?<![A-Za-z0-9_])" + Pattern.quote(normalizedPlayer) + "(?![A-Za-z0-9_])"
        ).matcher(rawMessage);
        return matcher.find() ? matcher.group() : normalizedPlayer;
    }

    private static String ownUsername() {
        try {
            class_310 client = class_310.method_1551();
            // A missing client or session, or any error thrown while reading them, yields "".
            // Callers treat "" as an unknown username.
            if (client == null || client.method_1548() == null) {
                return "";
            }
            return normalize(client.method_1548().method_1676());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private boolean isDiosesmonPrivateReceived(String normalizedMessage) {
        return DIOSESMON_PRIVATE_RECEIVED.matcher(normalizedMessage).find();
    }

    private boolean isDiosesmonPrivateSent(String normalizedMessage) {
        return DIOSESMON_PRIVATE_SENT.matcher(normalizedMessage).find();
    }

    private boolean isDiosesmonTeleportRequest(String normalizedMessage) {
        return DIOSESMON_TELEPORT_REQUEST.matcher(normalizedMessage).find();
    }

    static String normalize(String value) {
        // Strips § formatting codes and turns no-break spaces into plain spaces. It then
        // decomposes the text and drops combining marks, so "Teletransportación" becomes
        // "teletransportacion". Finally it lowercases, collapses whitespace and trims; null
        // becomes "".
        String cleaned = value == null ? "" : value
                .replaceAll("(?i)§[0-9A-FK-ORX]", "")
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ');
        String decomposed = Normalizer.normalize(cleaned, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }
}
