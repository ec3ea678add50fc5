/*
 * Matches chat lines against user templates that may contain {player} and {message} placeholders.
 * It returns whether a template matched and the captured player name. firstMatch tries the
 * templates in list order and returns the first hit, while match turns one template into a regex
 * over the normalized message.
 */
package cl.norsano.dioschat;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TemplateMatcher {
    /**
     * player is null when nothing matched or the template has no {player} placeholder.
     */
    record Match(boolean matched, String player) {
        static Match no() {
            return new Match(false, null);
        }
    }

    private TemplateMatcher() {
    }

    static Match firstMatch(String rawMessage, List<String> templates) {
        if (templates == null) return Match.no();
        for (String template : templates) {
            Match match = match(rawMessage, template);
            if (match.matched()) return match;
        }
        return Match.no();
    }

    static Match match(String rawMessage, String template) {
        if (template == null || template.isBlank()) return Match.no();

        String normalizedMessage = MessageClassifier.normalize(rawMessage);
        String normalizedTemplate = MessageClassifier.normalize(template).trim();
        if (normalizedTemplate.isEmpty()) return Match.no();
        // A template without placeholders is a plain substring test and never yields a player.
        if (!normalizedTemplate.contains("{player}") && !normalizedTemplate.contains("{message}")) {
            return new Match(normalizedMessage.contains(normalizedTemplate), null);
        }

        // The leading lazy .*? and the trailing .* let the template appear anywhere in the line,
        // and (?s) lets them span line breaks.
        StringBuilder regex = new StringBuilder("(?s).*?");
        int index = 0;
        int playerGroup = -1;
        int groupCount = 0;
        while (index < normalizedTemplate.length()) {
            int playerAt = normalizedTemplate.indexOf("{player}", index);
            int messageAt = normalizedTemplate.indexOf("{message}", index);
            int next;
            boolean player;
            if (playerAt >= 0 && (messageAt < 0 || playerAt < messageAt)) {
                next = playerAt;
                player = true;
            } else if (messageAt >= 0) {
                next = messageAt;
                player = false;
            } else {
                regex.append(Pattern.quote(normalizedTemplate.substring(index)));
                break;
            }

            regex.append(Pattern.quote(normalizedTemplate.substring(index, next)));
            groupCount++;
            if (player) {
                // Only the first {player} is reported. For example, the template {player} te
                // susurra: {message} against steve te susurra: hola builds a pattern whose group 1
                // captures steve.
                regex.append("([a-z0-9_]{1,16})");
                if (playerGroup < 0) playerGroup = groupCount;
                index = next + "{player}".length();
            } else {
                // {message} must cover at least one character, and its captured text is never
                // returned.
                regex.append("(.+?)");
                index = next + "{message}".length();
            }
        }
        regex.append(".*");
        Matcher matcher = Pattern.compile(regex.toString(), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE).matcher(normalizedMessage);
        if (!matcher.matches()) return Match.no();
        return new Match(true, playerGroup > 0 ? matcher.group(playerGroup) : null);
    }
}
