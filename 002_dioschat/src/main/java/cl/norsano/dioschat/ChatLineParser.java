/*
 * Splits a chat line into author and content. parse strips formatting codes and non-breaking
 * spaces, then looks for the earliest usable delimiter from the config. Separately, it looks for
 * the configured server name followed by a short run of symbols. The server-name split wins when
 * it starts at or before the delimiter split. The sender is the last nick-shaped word of the
 * author, or null when the author equals the server name. With no split, the whole line becomes
 * the message and the author is empty.
 */
package cl.norsano.dioschat;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatLineParser {
    /**
     * Matches standalone nick-shaped words. lastNick keeps the final one, so '[VIP] Admin Alex'
     * yields Alex.
     */
    private static final Pattern LAST_NICK = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_])([A-Za-z0-9_]{1,16})(?![A-Za-z0-9_])"
    );

    private ChatLineParser() {
    }

    static Parsed parse(String rawMessage, ChatTabsConfig config) {
        String plain = rawMessage == null ? "" : stripFormatting(rawMessage);
        List<String> delimiters = config == null ? List.of() : config.activeChatDelimiters();
        String serverName = config == null ? "" : config.serverName;
        Candidate candidate = firstCandidate(plain, delimiters, serverName);
        Candidate serverCandidate = serverPrefixCandidate(plain, serverName);

        // Because of the <=, a tie at the same index goes to the server-name candidate.
        if (serverCandidate != null && (candidate == null || serverCandidate.index() <= candidate.index())) {
            candidate = serverCandidate;
        }

        if (candidate == null) {
            return new Parsed("", plain, null, false, null);
        }

        String author = plain.substring(0, candidate.index()).trim();
        // Both sides are trimmed, so with ':' as delimiter 'Alex: hola' gives author 'Alex' and
        // message 'hola'.
        String content = plain.substring(candidate.index() + candidate.delimiter().length()).trim();
        boolean exactServer = sameExact(author, serverName);
        String sender = exactServer ? null : lastNick(author);
        return new Parsed(author, content, sender, exactServer, candidate.delimiter());
    }

    /**
     * Recognises a line that opens with the configured name, compared case-insensitively, followed
     * by optional spaces and then symbol characters. Returns null when no symbol follows or when
     * nothing at all comes after the symbols.
     */
    private static Candidate serverPrefixCandidate(String plain, String serverName) {
        if (plain == null || plain.isBlank() || serverName == null || serverName.isBlank()) {
            return null;
        }
        // A line no longer than the name leaves no room for a separator.
        if (plain.length() <= serverName.length()) {
            return null;
        }
        if (!plain.regionMatches(true, 0, serverName, 0, serverName.length())) {
            return null;
        }

        int cursor = serverName.length();
        // Rejects a longer word that merely starts with the name, such as name 'Srv' against 'Srvx
        // >> hi'.
        if (cursor < plain.length() && Character.isLetterOrDigit(plain.charAt(cursor))) {
            return null;
        }

        while (cursor < plain.length() && Character.isWhitespace(plain.charAt(cursor))) {
            cursor++;
        }

        // The separator after the server name is up to four symbol characters.
        int separatorStart = cursor;
        // For 'Srv >>> hi', separatorStart is 4, maxEnd is 8, and the loop stops at the space at
        // 7, giving '>>>'.
        int maxEnd = Math.min(plain.length(), separatorStart + 4);
        while (cursor < maxEnd) {
            char c = plain.charAt(cursor);
            if (Character.isWhitespace(c) || Character.isLetterOrDigit(c)) {
                break;
            }
            cursor++;
        }

        if (cursor == separatorStart) {
            return null;
        }

        String separator = plain.substring(separatorStart, cursor);
        if (cursor >= plain.length()) {
            return null;
        }

        return new Candidate(separatorStart, separator);
    }

    /**
     * For each delimiter, the scan stops at its first occurrence that is both usable and better
     * than the current best. Better means it starts earlier, or starts at the same index with a
     * longer delimiter, so ':' and '::' both at 5 resolve to '::' in either list order.
     */
    private static Candidate firstCandidate(String plain, List<String> delimiters, String serverName) {
        Candidate best = null;
        if (plain == null || plain.isBlank() || delimiters == null) {
            return best;
        }

        for (String delimiter : delimiters) {
            if (delimiter == null || delimiter.isBlank()) {
                continue;
            }
            for (int from = 0; from < plain.length();) {
                int index = plain.indexOf(delimiter, from);
                if (index < 0) {
                    break;
                }
                if (isUsableBoundary(plain, index, delimiter, serverName)
                        && (best == null
                        || index < best.index()
                        || (index == best.index() && delimiter.length() > best.delimiter().length()))) {
                    best = new Candidate(index, delimiter);
                    break;
                }
                // Skipping past the whole delimiter means overlapping copies of it are not tested.
                from = index + Math.max(1, delimiter.length());
            }
        }
        return best;
    }

    /**
     * A split is usable only when both sides have non-empty text and the left side has at most 160
     * characters. A left side equal to the server name is accepted outright; otherwise it needs a
     * nick that is not all digits, so 'a las 12:30' does not split.
     */
    private static boolean isUsableBoundary(String plain, int index, String delimiter, String serverName) {
        if (index <= 0 || index + delimiter.length() >= plain.length()) {
            return false;
        }

        String left = plain.substring(0, index).trim();
        String right = plain.substring(index + delimiter.length()).trim();
        if (left.isEmpty() || right.isEmpty() || left.length() > 160) {
            return false;
        }
        if (sameExact(left, serverName)) {
            return true;
        }

        String nick = lastNick(left);
        if (nick == null || nick.chars().allMatch(Character::isDigit)) {
            return false;
        }
        // A bare colon has stricter rules. It is rejected when followed by '/'. Otherwise it needs
        // one of three things on the left: a '<' or '[', a left side that is only the nick, or an
        // all-caps word before the nick, as in 'VIP Alex: hola'.
        if (":".equals(delimiter)) {
            int after = index + 1;
            if (after < plain.length() && plain.charAt(after) == '/') {
                return false;
            }
            if (left.contains("<") || left.contains("[") || left.equals(nick)) {
                return true;
            }
            // The last occurrence of the nick is used, so only the text before the final nick is
            // checked for a rank.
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
            // Keeps only ASCII letters and the listed accented Spanish letters, so '[MOD]' counts
            // as 'MOD'. Two or more letters, all in upper case, mark a rank.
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
        if (configuredServerName == null || configuredServerName.isBlank()) {
            return false;
        }
        return MessageClassifier.normalize(left).equals(MessageClassifier.normalize(configuredServerName));
    }

    /**
     * Removes section-sign codes with their following character and turns both non-breaking space
     * kinds into plain spaces. This lets trim and the whitespace checks treat them like ordinary
     * spaces.
     */
    private static String stripFormatting(String value) {
        return value
                .replaceAll("(?i)§[0-9A-FK-ORX]", "")
                .replace('\u00A0', ' ')
                .replace('\u202F', ' ');
    }

    /**
     * The author is the trimmed text left of the split and message is the trimmed text after it.
     * The delimiter is the split string, and it is null when no split was found.
     */
    record Parsed(String author,
                  String message,
                  String sender,
                  boolean exactServerAuthor,
                  String delimiter) {
    }

    private record Candidate(int index, String delimiter) {
    }
}
