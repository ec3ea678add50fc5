/*
 * Builds chat lines where a sender's name, a private-message header and teleport-accept buttons
 * carry an insertion string and hover text, so a later click can be routed by that insertion.
 * decorateMessageNick rebuilds an existing line segment by segment and makes the first match of
 * the sender clickable. decoratePrivate either reassembles the line from a body it extracts or
 * falls back to that decorated line. Every insertion is a fixed prefix followed by the sender
 * name, except the unread notice, which uses OPEN_PRIVATE alone.
 */
package cl.norsano.dioschat;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

final class ClickableNickText {
    /**
     * These prefixes become insertion values. REPLY_PREFIX is the same string as MESSAGE_PREFIX,
     * so a reply insertion cannot be told apart from a message insertion.
     */
    static final String MUTE_PREFIX = "organizador_d3_chat:mute_tranquilo:";
    static final String MESSAGE_PREFIX = "organizador_d3_chat:message:";
    static final String REPLY_PREFIX = MESSAGE_PREFIX;
    static final String TP_ACCEPT_PREFIX = "organizador_d3_chat:accept_tp:";
    static final String OPEN_PRIVATE = "organizador_d3_chat:open_private";

    private ClickableNickText() {
    }

    /**
     * Tranquil lines get exactly the same insertion and hover text as any message nick.
     */
    static class_2561 decorateTranquilo(class_2561 original, String sender) {
        return decorateMessageNick(original, sender);
    }

    /**
     * Replies share the message insertion too, matching REPLY_PREFIX being equal to
     * MESSAGE_PREFIX.
     */
    static class_2561 decorateReply(class_2561 original, String sender) {
        return decorateMessageNick(original, sender);
    }

    static class_2561 decorateMessageNick(class_2561 original, String sender) {
        return decorateSender(original, sender, MESSAGE_PREFIX + sender, "Clic para preparar un mensaje a " + sender);
    }

    /**
     * When a body is found, the line is rebuilt from scratch as arrow, clickable name, separator
     * and body, so the original styling and any text before the direction words are dropped.
     * Otherwise the arrow is put in front of the whole decorated original line. Only
     * ACCEPT_TELEPORT adds a button.
     */
    static class_2561 decoratePrivate(class_2561 original, String sender, PrivateAction action, boolean incomingPrivate, boolean latestPendingTeleport) {
        String raw = original.getString();
        String body = extractPrivateBody(raw, sender, incomingPrivate);
        // textAfterSender returns an empty string rather than null when it finds nothing, so a
        // failed fallback still ends in the else branch through isBlank.
        if (body == null && action == PrivateAction.ACCEPT_TELEPORT) {
            body = textAfterSender(raw, sender);
        }

        class_5250 output;
        // Example: incoming raw "Privado recibido de Ana » hola" with sender "Ana" gives body
        // "hola", and the output reads "→ Ana » hola".
        if (body != null && !body.isBlank()) {
            output = class_2561.method_43473().method_10852(directionArrow(incomingPrivate));
            output.method_10852(clickableUser(sender));
            output.method_10852(class_2561.method_43470(" » ").method_27692(class_124.field_1063));
            output.method_10852(class_2561.method_43470(body).method_27692(class_124.field_1068));
        } else {
            output = class_2561.method_43473().method_10852(directionArrow(incomingPrivate)).method_10852(decorateMessageNick(original, sender));
        }

        if (action == PrivateAction.ACCEPT_TELEPORT) {
            output.method_10852(class_2561.method_43470("  "));
            output.method_10852(teleportAcceptButton(sender, latestPendingTeleport));
        }

        return output;
    }

    static class_2561 appendTeleportAccept(class_2561 original, String sender, boolean latestPendingTeleport) {
        // A blank sender leaves nothing to accept, so the original is returned with no button.
        if (sender == null || sender.isBlank()) return original;
        class_5250 output = class_2561.method_43473().method_10852(original.method_27661());
        output.method_10852(class_2561.method_43470("  "));
        output.method_10852(teleportAcceptButton(sender, latestPendingTeleport));
        return output;
    }

    static class_2561 privateNotice(int unreadCount) {
        // Only exactly 1 uses the singular form. Any other count, including 0, takes the plural,
        // for example 3 gives "Tienes 3 mensajes en Privado".
        String label = unreadCount == 1 ? "Tienes un mensaje en Privado" : "Tienes " + unreadCount + " mensajes en Privado";
        class_2583 style = class_2583.field_24360.method_10977(class_124.field_1076).method_30938(true)
                .method_10975(OPEN_PRIVATE)
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Clic para abrir la pestaña Privado")));
        return class_2561.method_43470(label).method_10862(style);
    }

    private static class_2561 clickableUser(String sender) {
        // A blank sender yields empty text, so the rebuilt private line goes straight from the
        // arrow to the separator.
        if (sender == null || sender.isBlank()) return class_2561.method_43473();
        class_2583 senderStyle = class_2583.field_24360.method_30938(true)
                .method_10975(MESSAGE_PREFIX + sender)
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Clic para preparar un mensaje a " + sender)));
        return class_2561.method_43470(sender).method_10862(senderStyle);
    }

    private static class_2561 teleportAcceptButton(String sender, boolean latestPendingTeleport) {
        // The flag changes only the color and hover text. The insertion is the same either way, so
        // a button on an older request still carries the accept insertion.
        String hover = latestPendingTeleport
                ? "Clic para preparar el comando de aceptar TP para " + sender
                : "Esta no parece ser la solicitud de TP más reciente.";
        class_2583 style = class_2583.field_24360.method_10977(latestPendingTeleport ? class_124.field_1060 : class_124.field_1080)
                .method_30938(true)
                .method_10975(TP_ACCEPT_PREFIX + sender)
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hover)));
        return class_2561.method_43470("[Aceptar]").method_10862(style);
    }

    private static class_2561 directionArrow(boolean incoming) {
        return incoming
                ? class_2561.method_43470("→ ").method_27692(class_124.field_1060)
                : class_2561.method_43470("← ").method_27692(class_124.field_1080);
    }

    /**
     * The flags make the match case-insensitive with Unicode case folding and let the body span
     * newlines. Quoting the sender means characters such as brackets or dots in a name match
     * literally. find() lets any prefix come before the direction words. Example: outgoing
     * "enviado a Bob › ok" gives "ok". A null raw is treated as empty and yields null.
     */
    private static String extractPrivateBody(String raw, String sender, boolean incoming) {
        if (sender == null || sender.isBlank()) return null;
        String direction = incoming ? "recibido\\s+de" : "enviado\\s+a";
        Pattern pattern = Pattern.compile("(?isu)" + direction + "\\s+" + Pattern.quote(sender) + "\\s*[»›]\\s*(.*)$");
        Matcher matcher = pattern.matcher(raw == null ? "" : raw);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * Lowercased copies locate the sender case-insensitively, and the original string is then cut
     * at that index. A leading run of » › : . - characters is stripped. Example: raw "Ana: tp?"
     * with sender "ana" gives "tp?". A missing sender gives an empty string.
     */
    private static String textAfterSender(String raw, String sender) {
        if (raw == null || sender == null) return "";
        String lowerRaw = raw.toLowerCase(Locale.ROOT);
        String lowerSender = sender.toLowerCase(Locale.ROOT);
        int senderStart = lowerRaw.indexOf(lowerSender);
        if (senderStart < 0) return "";
        String rest = raw.substring(senderStart + sender.length()).trim();
        return rest.replaceFirst("^[»›:.-]+\\s*", "").trim();
    }

    // Rebuilds the text segment by segment and makes only the first occurrence of the sender clickable.
    private static class_2561 decorateSender(class_2561 original, String sender, String insertion, String hoverText) {
        if (sender == null || sender.isBlank()) return original.method_27661();

        class_5250 output = class_2561.method_43473();
        Pattern senderPattern = Pattern.compile(Pattern.quote(sender), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // A one-element array lets the lambda flip the flag, because a captured local must be
        // effectively final.
        final boolean[] decorated = {false};

        // The visitor receives each styled segment in order, starting from the empty base style.
        // Returning Optional.empty() keeps the walk going, so every segment is copied into the
        // output.
        original.method_27658((style, segment) -> {
            // Once the name has been decorated, the remaining segments are copied with their own
            // style untouched.
            if (decorated[0]) {
                output.method_10852(class_2561.method_43470(segment).method_10862(style));
                return Optional.empty();
            }

            Matcher matcher = senderPattern.matcher(segment);
            // Matching happens within one segment, so a name split across two differently styled
            // segments stays plain.
            if (!matcher.find()) {
                output.method_10852(class_2561.method_43470(segment).method_10862(style));
                return Optional.empty();
            }

            if (matcher.start() > 0) {
                output.method_10852(class_2561.method_43470(segment.substring(0, matcher.start())).method_10862(style));
            }

            // The clickable style builds on the segment's own style, so its existing formatting is
            // kept and only the insertion, bold and hover text are added.
            class_2583 clickableStyle = style
                    .method_10975(insertion)
                    .method_30938(true)
                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hoverText)));
            output.method_10852(class_2561.method_43470(segment.substring(matcher.start(), matcher.end())).method_10862(clickableStyle));

            // Example: for the segment "<Ana> hola" the match is 1..4, so the output is "<" plain,
            // "Ana" clickable, then "> hola" plain.
            if (matcher.end() < segment.length()) {
                output.method_10852(class_2561.method_43470(segment.substring(matcher.end())).method_10862(style));
            }

            decorated[0] = true;
            return Optional.empty();
        }, class_2583.field_24360);

        return output;
    }
}
