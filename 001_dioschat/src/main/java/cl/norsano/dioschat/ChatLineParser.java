/*
 * Splits a chat line into author and message text around a configured delimiter. Formatting codes
 * are stripped first, then each active delimiter from the config is scanned for its first usable
 * occurrence, and the earliest one wins. The text before it is the author, and the last nick-like
 * token of that author becomes the sender unless the author matches the configured server name.
 * When no delimiter qualifies, the whole plain text is returned as the message with an empty
 * author.
 */
package cl.norsano.dioschat;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatLineParser {
    /**
     * Matches whole runs of 1 to 16 letters, digits or underscores. A 17-character run yields no
     * match, because the lookarounds forbid starting or ending inside a run.
     */
    private static final Pattern LAST_NICK =
            Pattern.compile("(?i)(?<![A-Za-z0-9_])([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])");

    private ChatLineParser() {
    }

    static Parsed parse(String rawMessage, ChatTabsConfig config) {
        String plain = rawMessage == null ? "" : stripFormatting(rawMessage);
        List<String> delimiters = config == null ? List.of() : config.activeChatDelimiters();
        Candidate candidate = firstCandidate(plain, delimiters, config == null ? "" : config.serverName);
        if (candidate == null) {
            // Used for a null or blank line, a null config, or no usable delimiter, in which case
            // the sender and delimiter are null.
            return new Parsed("", plain, null, false, null);
        }

        String author = plain.substring(0, candidate.index()).trim();
        String content = plain.substring(candidate.index() + candidate.delimiter().length()).trim();
        boolean exactServer = sameExact(author, config == null ? "" : config.serverName);
        // A server-authored line has no sender nick. Otherwise "[VIP] Juan_12" gives the sender
        // "Juan_12".
        String sender = exactServer ? null : lastNick(author);
        return new Parsed(author, content, sender, exactServer, candidate.delimiter());
    }

    private static Candidate firstCandidate(String plain, List<String> delimiters, String serverName) {
        Candidate best = null;
        if (plain == null || plain.isBlank() || delimiters == null) {
            return null;
        }

        for (String delimiter : delimiters) {
            if (delimiter == null || delimiter.isBlank()) {
                continue;
            }
            // Unusable occurrences are skipped by moving past them. The first usable occurrence
            // ends the scan for that delimiter, so each delimiter contributes at most one
            // candidate.
            for (int from = 0; from < plain.length();) {
                int index = plain.indexOf(delimiter, from);
                if (index < 0) {
                    break;
                }
                if (isUsableBoundary(plain, index, delimiter, serverName)) {
                    // The earliest index wins, and at the same index the longer delimiter wins:
                    // with ">>" and ">" both at 5, ">>" is kept.
                    if (best == null
                            || index < best.index()
                            || (index == best.index() && delimiter.length() > best.delimiter().length())) {
                        best = new Candidate(index, delimiter);
                    }
                    break;
                }
                from = index + Math.max(1, delimiter.length());
            }
        }
        return best;
    }

    private static boolean isUsableBoundary(String plain, int index, String delimiter, String serverName) {
        // The delimiter needs text on both sides, so an occurrence at index 0 or one that ends the
        // line is rejected.
        if (index <= 0 || index + delimiter.length() >= plain.length()) {
            return false;
        }

        String left = plain.substring(0, index).trim();
        String right = plain.substring(index + delimiter.length()).trim();
        // A left side longer than 160 characters is not treated as an author.
        if (left.isEmpty() || right.isEmpty() || left.length() > 160) {
            return false;
        }
        if (sameExact(left, serverName)) {
            return true;
        }

        String nick = lastNick(left);
        // Rejects all-digit nicks, so in "12:30 hola" the colon is not taken as a delimiter.
        if (nick == null || nick.chars().allMatch(Character::isDigit)) {
            return false;
        }

        if (":".equals(delimiter)) {
            if (index + 1 < plain.length() && plain.charAt(index + 1) == '/') {
                return false;
            }
            if (left.contains("<") || left.contains("[") || left.equals(nick)) {
                return true;
            }
            String withoutNick = left.substring(0, Math.max(0, left.lastIndexOf(nick))).trim();
            return containsUppercaseRank(withoutNick);
        }
        return true;
    }

    private static boolean containsUppercaseRank(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (String token : value.split("\\s+")) {
            // Only letters, including accented Spanish ones, are kept. A token counts as a rank
            // when it has at least two letters and all are uppercase, so "[MOD]" becomes "MOD" and
            // passes.
            String letters = token.replaceAll("[^A-Za-zÁÉÍÓÚÜÑáéíóúüñ]", "");
            if (letters.length() >= 2 && letters.equals(letters.toUpperCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static String lastNick(String left) {
        Matcher matcher = LAST_NICK.matcher(left == null ? "" : left);
        String last = null;
        while (matcher.find()) {
            last = matcher.group(1);
        }
        return last;
    }

    private static boolean sameExact(String left, String configuredServerName) {
        // This is false when no server name is configured. Otherwise both sides are compared after
        // MessageClassifier.normalize.
        return configuredServerName != null
                && !configuredServerName.isBlank()
                && MessageClassifier.normalize(left).equals(MessageClassifier.normalize(configuredServerName));
    }

    private static String stripFormatting(String value) {
        // Removes § followed by one format character. No-break spaces become plain spaces, because
        // trim() and the \s+ split do not treat them as whitespace.
        return value.replaceAll("(?i)§[0-9A-FK-ORX]", "")
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ');
    }

    record Parsed(String author, String message, String sender, boolean exactServerAuthor, String delimiter) {
    }

    private record Candidate(int index, String delimiter) {
    }
}
