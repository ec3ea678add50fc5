/*
 * Collects the outcome of running rules on one message: a display for each tab, the captured
 * variables and the names of matched rules in order. Every tab starts at RuleDisplay.none(), and
 * only the first non-DEFAULT display given for a tab is kept.
 */
package cl.norsano.dioschat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RuleEvaluation {
    private final EnumMap<ChatTab, RuleDisplay> displays = new EnumMap<>(ChatTab.class);
    private final Map<String, String> variables = new LinkedHashMap<>();
    private final List<String> matchedRules = new ArrayList<>();

    RuleEvaluation() {
        for (ChatTab tab : ChatTab.values()) displays.put(tab, RuleDisplay.none());
    }

    RuleDisplay display(ChatTab tab) { return displays.getOrDefault(tab, RuleDisplay.none()); }
    /**
     * DEFAULT displays are ignored, and a tab is overwritten only while its current display is
     * DEFAULT or missing.
     */
    void setIfUnset(ChatTab tab, RuleDisplay display) {
        if (tab == null || display == null || display.mode() == RuleActionMode.DEFAULT) return;
        RuleDisplay current = displays.get(tab);
        if (current == null || current.mode() == RuleActionMode.DEFAULT) displays.put(tab, display);
    }
    /**
     * The first non-blank value for a key wins, and a blank value leaves the key free for a later
     * rule.
     */
    void mergeVariables(Map<String, String> values) {
        if (values == null) return;
        values.forEach((key, value) -> {
            if (key != null && value != null && !value.isBlank()) variables.putIfAbsent(key, value);
        });
    }
    void addMatchedRule(String name) { if (name != null && !name.isBlank()) matchedRules.add(name); }
    /**
     * Read-only views, so later merges still show through them.
     */
    Map<String, String> variables() { return Collections.unmodifiableMap(variables); }
    List<String> matchedRules() { return Collections.unmodifiableList(matchedRules); }
}
