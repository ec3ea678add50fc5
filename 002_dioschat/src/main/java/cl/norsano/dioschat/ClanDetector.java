/*
 * Decides whether a parsed chat line is a clan message, and extracts its clan, sender and rank. A
 * line counts as a clan message when the configured clan name appears as a whole word in the
 * author. It also counts when a configured clan format matches the raw line or, failing that, the
 * parsed content; that format's user and clan captures can override the sender and clan. When no
 * clan is found, the first plausible bracketed tag in the author is used.
 */
package cl.norsano.dioschat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClanDetector {
    private static final Pattern BRACKET_TOKEN = Pattern.compile("\\[([^]\\r\\n]{1,64})]");
    private static final Pattern UPPERCASE_TOKEN = Pattern.compile("\\b([A-ZÁÉÍÓÚÜÑ]{2,16})\\b");

    private ClanDetector() {
    }

    static Result detect(String rawMessage, ChatLineParser.Parsed parsed, ChatTabsConfig config) {
        String author = parsed == null ? "" : parsed.author();
        String sender = parsed == null ? null : parsed.sender();
        String configuredClan = config == null || config.clanName == null ? "" : config.clanName.trim();
        String clan = "";
        boolean byName = false;

        if (!configuredClan.isBlank() && containsWholeToken(author, configuredClan)) {
            clan = configuredClan;
            byName = true;
        }

        boolean byFormat = false;
        Map<String, String> captures = new LinkedHashMap<>();

        if (config != null) {
            // The context is built before any format is tried, so its clan and rank reflect only
            // the name check, not values a format captures.
            RuleContext context = new RuleContext(
                    rawMessage,
                    author,
                    parsed == null ? rawMessage : parsed.message(),
                    sender,
                    clan,
                    detectRank(author, sender, clan),
                    config.serverName,
                    parsed == null ? "" : parsed.delimiter()
            );

            // Formats are tried in order, and the first match ends the loop; all of its captures
            // go into the result.
            for (String format : config.activeClanMessageFormats()) {
                RulePatternMatcher.Match match = RulePatternMatcher.match(format, rawMessage, context);
                if (!match.matched() && parsed != null) {
                    match = RulePatternMatcher.match(format, parsed.message(), context);
                }

                if (match.matched()) {
                    byFormat = true;
                    captures.putAll(match.captures());
                    // A 'user' capture replaces the sender even when blank, while a blank 'clan'
                    // capture is ignored.
                    if (captures.containsKey("user")) {
                        sender = captures.get("user");
                    }
                    if (captures.containsKey("clan") && !captures.get("clan").isBlank()) {
                        clan = captures.get("clan");
                    }
                    break;
                }
            }
        }

        // A bracket guess only fills the clan; it never makes clanMessage true.
        if (clan.isBlank()) {
            clan = detectLikelyBracketClan(author, sender);
        }

        // The rank is computed again because a format may have changed the sender or clan.
        String rank = detectRank(author, sender, clan);
        boolean clanMessage = byName || byFormat;
        return new Result(clan, sender, rank, clanMessage, byName, byFormat, captures);
    }

    static boolean containsWholeToken(String source, String token) {
        if (source == null || token == null || token.isBlank()) {
            return false;
        }
        // The match is case-insensitive and bounded by non-word characters, so clan 'Lobos'
        // matches '[Lobos] Ana' but not 'LobosX Ana'.
        Pattern pattern = Pattern.compile("(?iu)(?<![A-Za-z0-9_])"
                + Pattern.quote(token.trim())
                + "(?![A-Za-z0-9_])");
        return pattern.matcher(source).find();
    }

    /**
     * Walks the bracketed groups in the author from left to right. It returns the first group that
     * is neither the sender nor one of the listed words, so '[Clan] [Lobos] Ana' gives Lobos.
     */
    private static String detectLikelyBracketClan(String author, String sender) {
        if (author == null || author.isBlank()) {
            return "";
        }
        Matcher matcher = BRACKET_TOKEN.matcher(author);
        while (matcher.find()) {
            String candidate = matcher.group(1).trim();
            if (!candidate.isBlank()
                    && (sender == null || !candidate.equalsIgnoreCase(sender))
                    && !candidate.matches("(?i)(privado|mp|global|trade|comercio|clan|server|servidor)")) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * Example: author '[Lobos] MOD Ana', sender Ana, clan Lobos. Removing Ana, then '[Lobos]',
     * leaves ' MOD ', so the last all-caps token, MOD, is the rank.
     */
    private static String detectRank(String author, String sender, String clan) {
        if (author == null || author.isBlank()) {
            return "";
        }
        String without = author;
        if (sender != null && !sender.isBlank()) {
            without = without.replaceFirst("(?iu)(?<![A-Za-z0-9_])" + Pattern.quote(sender) + "(?![A-Za-z0-9_])", " ");
        }
        if (clan != null && !clan.isBlank()) {
            // Optional brackets and spaces around the clan are removed along with it, but only at
            // its first occurrence.
            without = without.replaceFirst("(?iu)\\[?\\s*" + Pattern.quote(clan) + "\\s*]?", " ");
        }
        // Remaining bracket groups are dropped so that tags like '[VIP]' are not taken as the
        // rank.
        without = without.replaceAll("\\[[^]]+]", " ");
        Matcher matcher = UPPERCASE_TOKEN.matcher(without);
        String last = "";
        while (matcher.find()) {
            last = matcher.group(1);
        }
        return last;
    }

    record Result(String clan,
                  String sender,
                  String rank,
                  boolean clanMessage,
                  boolean matchedClanName,
                  boolean matchedClanFormat,
                  Map<String, String> captures) {
    }
}
