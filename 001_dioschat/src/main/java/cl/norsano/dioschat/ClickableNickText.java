/*
 * Turns chat lines into styled text in which the sender's name, or the whole line, carries an
 * insertion string (an action prefix plus the sender) and a hover text explaining the click.
 * decorateTranquilo and decorateReply only choose the prefix and hover, then hand off to
 * decorateSender. decoratePrivate first tries to rebuild a compact arrow, sender, » and body line
 * from the plain text. It falls back to decorating the original styling only when no body can be
 * found. privateNotice builds a separate notice line that carries OPEN_PRIVATE, and no method
 * keeps any state.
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
     * The sender is appended to each prefix: MUTE_PREFIX + "Steve" gives
     * "organizador_d3_chat:mute_tranquilo:Steve". OPEN_PRIVATE is used as it stands.
     */
    static final String MUTE_PREFIX = "organizador_d3_chat:mute_tranquilo:";
    static final String REPLY_PREFIX = "organizador_d3_chat:reply:";
    static final String TP_ACCEPT_PREFIX = "organizador_d3_chat:accept_tp:";
    static final String OPEN_PRIVATE = "organizador_d3_chat:open_private";

    private ClickableNickText() {
    }

    static class_2561 decorateTranquilo(class_2561 original, String sender) {
        return decorateSender(original, sender, MUTE_PREFIX + sender,
                "Clic para silenciar a " + sender + " en Tranquilo");
    }

    static class_2561 decorateReply(class_2561 original, String sender) {
        return decorateSender(original, sender, REPLY_PREFIX + sender,
                "Clic para escribir a " + sender);
    }

    static class_2561 decoratePrivate(
            class_2561 original,
            String sender,
            PrivateAction action,
            boolean incomingPrivate,
            boolean latestPendingTeleport
    ) {
        String insertion;
        String hover;
        // ACCEPT_TELEPORT and REPLY choose an insertion and a hover. Any other action leaves both
        // null, so the line gets only a direction arrow and no clickable part.
        if (action == PrivateAction.ACCEPT_TELEPORT) {
            insertion = TP_ACCEPT_PREFIX + sender;
            // Only the newest pending request gets the accept hint and, further on, the [Aceptar]
            // suffix. Older requests get a hover saying they are not the latest.
            hover = latestPendingTeleport
                    ? "Clic en cualquier parte de la línea para preparar /tpaccept. DIOSESMON aceptará la solicitud más reciente: " + sender
                    : "Esta solicitud no es la más reciente. Clic para ver cuál puede aceptarse.";
        } else if (action == PrivateAction.REPLY) {
            insertion = REPLY_PREFIX + sender;
            hover = "Clic para responder a " + sender;
        } else {
            insertion = null;
            hover = null;
        }

        // The compact form discards the original styling. When the plain text holds "recibido de
        // <sender> »" (incoming) or "enviado a <sender> »" (outgoing), only the text after the
        // separator is kept as the body. Teleport lines become clickable as a whole, while reply
        // lines are clickable only on the name.
        String raw = original.getString();
        String body = extractPrivateBody(raw, sender, incomingPrivate);
        if (body != null) {
            return buildCompactPrivateLine(sender, body, insertion, hover, incomingPrivate,
                    action == PrivateAction.ACCEPT_TELEPORT, latestPendingTeleport);
        }
        // A teleport line without that phrase still gets a compact line, built from the text after
        // the name and always drawn as incoming. For example, "Steve quiere teletransportarse a
        // ti." with sender "Steve" gives the body "quiere teletransportarse a ti.".
        if (action == PrivateAction.ACCEPT_TELEPORT) {
            String teleportBody = textAfterSender(raw, sender);
            if (!teleportBody.isBlank()) {
                return buildCompactPrivateLine(sender, teleportBody, insertion, hover, true, true, latestPendingTeleport);
            }
        }

        // The fallback keeps the original styling. It is a plain copy when there is no action;
        // otherwise the first occurrence of the name is made clickable.
        class_2561 decorated = insertion == null
                ? original.method_27661()
                : decorateSender(original, sender, insertion, hover);

        class_5250 result = class_2561.method_43473()
                .method_10852(directionArrow(incomingPrivate))
                .method_10852(decorated);
        // Teleport lines are wrapped again so that the action style sits on the root of the whole
        // line, not only on the name.
        if (action == PrivateAction.ACCEPT_TELEPORT && insertion != null) {
            return applyWholeLineAction(result, insertion, hover, latestPendingTeleport);
        }
        return result;
    }

    static class_2561 privateNotice(int unreadCount) {
        // Only a count of exactly 1 uses the singular wording; every other count, including 0,
        // uses the plural. For example, 3 gives "Tienes 3 mensajes en Privado".
        String label = unreadCount == 1
                ? "Tienes un mensaje en Privado"
                : "Tienes " + unreadCount + " mensajes en Privado";
        class_2583 style = class_2583.field_24360
                .method_10977(class_124.field_1076)
                .method_30938(true)
                .method_10975(OPEN_PRIVATE)
                .method_10949(new class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43470("Clic para abrir la pestaña Privado")
                ));
        return class_2561.method_43470(label).method_10862(style);
    }

    private static class_2561 buildCompactPrivateLine(
            String sender,
            String body,
            String insertion,
            String hover,
            boolean incoming,
            boolean wholeLineClickable,
            boolean latestPendingTeleport
    ) {
        // In whole-line mode, each piece (arrow, name, separator, body and the optional [Aceptar])
        // gets a style derived from actionStyle. Each piece therefore carries the insertion and
        // hover, and only the color or underline changes from piece to piece.
        if (wholeLineClickable && insertion != null) {
            class_2583 actionStyle = class_2583.field_24360
                    .method_10975(insertion)
                    .method_10949(new class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470(hover)
                    ));
            class_5250 output = class_2561.method_43473()
                    .method_10862(actionStyle)
                    .method_10852(class_2561.method_43470(incoming ? "→ " : "← ")
                            .method_10862(actionStyle.method_10977(incoming ? class_124.field_1060 : class_124.field_1080)))
                    .method_10852(class_2561.method_43470(sender)
                            .method_10862(actionStyle.method_30938(true)))
                    .method_10852(class_2561.method_43470(" » ")
                            .method_10862(actionStyle.method_10977(class_124.field_1063)))
                    .method_10852(class_2561.method_43470(body)
                            .method_10862(actionStyle.method_10977(class_124.field_1068)));
            if (latestPendingTeleport) {
                output.method_10852(class_2561.method_43470("  [Aceptar]")
                        .method_10862(actionStyle.method_10977(class_124.field_1060).method_30938(true)));
            }
            return output;
        }

        // In name-only mode, just the sender carries the insertion, hover and underline. With a
        // null insertion the name is plain text.
        class_5250 output = class_2561.method_43473().method_10852(directionArrow(incoming));
        if (insertion == null) {
            output.method_10852(class_2561.method_43470(sender));
        } else {
            class_2583 senderStyle = class_2583.field_24360
                    .method_30938(true)
                    .method_10975(insertion)
                    .method_10949(new class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470(hover)
                    ));
            output.method_10852(class_2561.method_43470(sender).method_10862(senderStyle));
        }
        output.method_10852(class_2561.method_43470(" » ").method_27692(class_124.field_1063));
        output.method_10852(class_2561.method_43470(body).method_27692(class_124.field_1068));
        return output;
    }

    /**
     * Puts the finished line as a child under an empty root styled with the insertion and hover.
     * The [Aceptar] suffix is appended only for the newest pending request.
     */
    private static class_2561 applyWholeLineAction(class_5250 original, String insertion, String hover, boolean latestPendingTeleport) {
        class_2583 actionStyle = class_2583.field_24360
                .method_10975(insertion)
                .method_10949(new class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43470(hover)
                ));
        class_5250 output = class_2561.method_43473()
                .method_10862(actionStyle)
                .method_10852(original);
        if (latestPendingTeleport) {
            output.method_10852(class_2561.method_43470("  [Aceptar]")
                    .method_10862(actionStyle.method_10977(class_124.field_1060).method_30938(true)));
        }
        return output;
    }

    private static class_2561 directionArrow(boolean incoming) {
        return incoming
                ? class_2561.method_43470("→ ").method_27692(class_124.field_1060)
                : class_2561.method_43470("← ").method_27692(class_124.field_1080);
    }

    private static String extractPrivateBody(String raw, String sender, boolean incoming) {
        // The pattern ignores case, lets . match line breaks, and quotes the sender so that
        // characters in the name are taken literally. The body is everything after the first » or
        // › that follows the name, trimmed. For example, incoming with sender "Steve", the raw
        // text "[MSG] recibido de Steve » hola" gives "hola". A match with nothing after the
        // separator returns "" rather than null, so the compact line is still built.
        String direction = incoming ? "recibido\\s+de" : "enviado\\s+a";
        Pattern pattern = Pattern.compile(
                "(?isu)" + direction + "\\s+" + Pattern.quote(sender) + "\\s*[»›]\\s*(.*)$"
        );
        Matcher matcher = pattern.matcher(raw == null ? "" : raw);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static String textAfterSender(String raw, String sender) {
        if (raw == null || sender == null) {
            return "";
        }
        // Finds the first case-insensitive occurrence of the name and cuts past it. It then strips
        // one leading run of », ›, :, . or - and the spaces after it, so "Steve » quiere tp" gives
        // "quiere tp". A null input or a missing name gives "".
        String lowerRaw = raw.toLowerCase(Locale.ROOT);
        String lowerSender = sender.toLowerCase(Locale.ROOT);
        int senderStart = lowerRaw.indexOf(lowerSender);
        if (senderStart < 0) {
            return "";
        }
        String rest = raw.substring(senderStart + sender.length()).trim();
        return rest.replaceFirst("^[»›:.-]+\\s*", "").trim();
    }

    /**
     * Only the first case-insensitive occurrence of the sender is made clickable and underlined; the
     * flag array lets the lambda remember this across segments. A name split across two styled
     * segments is not found.
     */
    private static class_2561 decorateSender(class_2561 original, String sender, String insertion, String hoverText) {
        // Without a usable name, the line is copied unchanged.
        if (sender == null || sender.isBlank()) {
            return original.method_27661();
        }
        class_5250 output = class_2561.method_43473();
        Pattern senderPattern = Pattern.compile(Pattern.quote(sender), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        boolean[] decorated = {false};
        original.method_27658((style, segment) -> {
            // Every branch returns an empty Optional, so the walk goes on through all segments.
            // Each segment is rebuilt with its own style, which keeps the look of the line.
            if (decorated[0]) {
                output.method_10852(class_2561.method_43470(segment).method_10862(style));
                return Optional.empty();
            }
            Matcher matcher = senderPattern.matcher(segment);
            if (!matcher.find()) {
                output.method_10852(class_2561.method_43470(segment).method_10862(style));
                return Optional.empty();
            }
            // The matching segment is split into the text before, the match and the text after,
            // each with the segment's style. For example, segment "de Steve »" with sender "steve"
            // gives "de ", "Steve" and " »", so the name keeps the casing shown in the line.
            if (matcher.start() > 0) {
                output.method_10852(class_2561.method_43470(segment.substring(0, matcher.start()))
                        .method_10862(style));
            }
            class_2583 clickableStyle = style
                    .method_10975(insertion)
                    .method_30938(true)
                    .method_10949(new class_2568(
                            class_2568.class_5247.field_24342,
                            class_2561.method_43470(hoverText)
                    ));
            output.method_10852(class_2561.method_43470(segment.substring(matcher.start(), matcher.end()))
                    .method_10862(clickableStyle));
            if (matcher.end() < segment.length()) {
                output.method_10852(class_2561.method_43470(segment.substring(matcher.end())).method_10862(style));
            }
            decorated[0] = true;
            return Optional.empty();
        }, class_2583.field_24360);
        return output;
    }
}
