/*
 * Term and name matching over text normalized by MessageClassifier.normalize, in either substring
 * or whole-word mode.
 */
package cl.norsano.dioschat;

import java.util.List;
import java.util.regex.Pattern;

final class TextMatchUtil {
    private TextMatchUtil() {
    }

    static boolean containsAny(String rawText, List<String> terms, boolean wholeWord) {
        if (terms == null || terms.isEmpty()) return false;
        String normalized = MessageClassifier.normalize(rawText);
        for (String term : terms) {
            if (matchesTerm(normalized, term, wholeWord)) return true;
        }
        return false;
    }

    static boolean containsAll(String rawText, List<String> terms, boolean wholeWord) {
        // An empty or null term list gives false here too, not a vacuous true.
        if (terms == null || terms.isEmpty()) return false;
        String normalized = MessageClassifier.normalize(rawText);
        for (String term : terms) {
            if (!matchesTerm(normalized, term, wholeWord)) return false;
        }
        return true;
    }

    static boolean matchesTerm(String normalizedText, String rawTerm, boolean wholeWord) {
        String term = MessageClassifier.normalize(rawTerm).trim();
        // Blank terms never match, so an empty entry in a term list is ignored.
        if (term.isEmpty()) return false;
        if (!wholeWord) return normalizedText.contains(term);

        // Whole-word mode rejects a letter, digit or underscore on either side, e.g. the term oro
        // is found in oro barato but not inside tesoro.
        Pattern pattern = Pattern.compile("(?iu)(?<![\\p{L}\\p{N}_])" + Pattern.quote(term) + "(?![\\p{L}\\p{N}_])");
        return pattern.matcher(normalizedText).find();
    }

    static boolean containsName(List<String> names, String sender) {
        if (sender == null || names == null) return false;
        String normalizedSender = MessageClassifier.normalize(sender).trim();
        // Names match only by equality after both sides are normalized and trimmed. A null sender
        // or list gives false.
        return names.stream().anyMatch(name -> MessageClassifier.normalize(name).trim().equals(normalizedSender));
    }
}
