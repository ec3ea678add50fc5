/*
 * Finds a player nick in a chat message and swaps it for a {user} placeholder. detectUser keeps
 * any non-blank nick it is given. Otherwise it tries four regular expressions in a fixed order and
 * returns group 1 of the first that matches, or an empty string. replaceUserWithVariable then
 * replaces every case-insensitive, whole-word occurrence of that nick with {user}.
 */
package cl.norsano.dioschat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CaptureVariableDetector {
    /**
     * Each pattern captures one nick of 1 to 16 letters, digits or underscores. This one takes the
     * word right after 'usuario' or 'jugador'.
     */
    private static final Pattern LABELED_USER = Pattern.compile("(?iu)\\b(?:usuario|jugador)\\s+([A-Za-z0-9_]{1,16})\\b");
    private static final Pattern TP_USER = Pattern.compile("(?iu)\\b([A-Za-z0-9_]{1,16})\\s+(?:quiere\\s+teletransportarse|te\\s+ha\\s+enviado|te\\s+ha\\s+mandado)\\b");
    /**
     * Captures the word before one of the listed verbs, so in 'Ana ha entrado' it yields Ana.
     */
    private static final Pattern CONNECTION_USER = Pattern.compile("(?iu)\\b([A-Za-z0-9_]{1,16})\\s+(?:(?:ha|se\\s+ha)\\s+)?(?:entrado|ingresado|conectado|unido|salido|desconectado)\\b");
    private static final Pattern PRIVATE_USER = Pattern.compile("(?iu)\\b(?:recibido\\s+de|enviado\\s+a)\\s+([A-Za-z0-9_]{1,16})\\b");

    private CaptureVariableDetector() {
    }

    static String detectUser(String message, String existing) {
        if (existing != null && !existing.isBlank()) {
            return existing;
        }

        String source = message == null ? "" : message;
        // The order matters. In 'jugador Bob: Ana te ha enviado' the labeled pattern returns Bob
        // before TP_USER could return Ana.
        String found = firstGroup(LABELED_USER, source);
        if (found == null) {
            found = firstGroup(TP_USER, source);
        }
        if (found == null) {
            found = firstGroup(PRIVATE_USER, source);
        }
        if (found == null) {
            found = firstGroup(CONNECTION_USER, source);
        }

        return found == null ? "" : found;
    }

    static String replaceUserWithVariable(String message, String user) {
        if (message == null) {
            return "";
        }
        if (user == null || user.isBlank()) {
            return message;
        }

        // The lookarounds also treat underscores as part of a word, and Pattern.quote keeps the
        // nick literal. For user 'Ana', 'Ana y Ana_2' becomes '{user} y Ana_2'.
        Pattern token = Pattern.compile("(?iu)(?<![A-Za-z0-9_])"
                + Pattern.quote(user)
                + "(?![A-Za-z0-9_])");
        Matcher matcher = token.matcher(message);
        // When nothing matches, the original message object is returned unchanged.
        return matcher.find() ? matcher.replaceAll(Matcher.quoteReplacement("{user}")) : message;
    }

    private static String firstGroup(Pattern pattern, String source) {
        Matcher matcher = pattern.matcher(source);
        return matcher.find() ? matcher.group(1) : null;
    }
}
