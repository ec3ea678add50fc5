/*
 * Holds one user-defined chat rule: an ordered list of conditions and one action per chat tab,
 * keyed by the tab's enum name. The fields are public and mutable, so any of them may be null or
 * oversized when set from outside. ensureActions, action and validate repair such values in place
 * with defaults. The constructor already adds an action for every tab.
 */
package cl.norsano.dioschat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ChatRule {
    /**
     * Each instance gets a fresh random UUID; validate only regenerates it when it is null or
     * blank.
     */
    public String id = UUID.randomUUID().toString();
    public String name = "Nueva regla";
    public boolean enabled = true;
    public boolean stopAfterMatch = true;
    public List<RuleCondition> conditions = new ArrayList<>();
    public Map<String, RuleTabAction> actions = new LinkedHashMap<>();

    public ChatRule() {
        ensureActions();
    }

    public static ChatRule newRule(String name) {
        ChatRule rule = new ChatRule();
        rule.name = name == null || name.isBlank() ? "Nueva regla" : name.trim();
        return rule;
    }

    /**
     * Adds a default RuleTabAction for any tab whose key is missing or mapped to null, and keeps
     * existing entries, including keys that match no tab.
     */
    public void ensureActions() {
        if (actions == null) {
            actions = new LinkedHashMap<>();
        }
        for (ChatTab tab : ChatTab.values()) {
            actions.computeIfAbsent(tab.name(), ignored -> new RuleTabAction());
        }
    }

    /**
     * Never returns null. Besides creating the entry, it fills a null mode, replacement or color
     * on the stored object, so the repaired values persist in the map.
     */
    public RuleTabAction action(ChatTab tab) {
        ensureActions();
        RuleTabAction action = actions.get(tab.name());
        if (action == null) {
            action = new RuleTabAction();
            actions.put(tab.name(), action);
        }
        if (action.mode == null) {
            action.mode = RuleActionMode.DEFAULT;
        }
        if (action.replacement == null) {
            action.replacement = "";
        }
        if (action.color == null) {
            action.color = RuleTextColor.DEFAULT;
        }
        return action;
    }

    public void validate() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (name == null || name.isBlank()) {
            name = "Regla sin nombre";
        }
        name = name.trim();
        if (name.length() > 80) {
            name = name.substring(0, 80);
        }
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        // Nulls are removed before indexing, so position 0 is the first real condition.
        conditions.removeIf(condition -> condition == null);
        for (int i = 0; i < conditions.size(); i++) {
            RuleCondition condition = conditions.get(i);
            if (condition.join == null) {
                condition.join = i == 0 ? RuleJoin.FIRST : RuleJoin.AND;
            }
            // The first condition is forced to FIRST even if it already had another join, while a
            // missing join later in the list becomes AND.
            if (i == 0) {
                condition.join = RuleJoin.FIRST;
            }
            if (condition.target == null) {
                condition.target = RuleTarget.MESSAGE;
            }
            if (condition.type == null) {
                condition.type = RuleConditionType.CONTAINS;
            }
            if (condition.value == null) {
                condition.value = "";
            }
            // Condition values over 512 characters are cut to their first 512, and action
            // replacements get the same limit below.
            if (condition.value.length() > 512) {
                condition.value = condition.value.substring(0, 512);
            }
        }
        ensureActions();
        // A null value can remain only under a key that is no tab name, since ensureActions
        // replaced the rest; such values are skipped.
        for (RuleTabAction action : actions.values()) {
            if (action == null) {
                continue;
            }
            if (action.mode == null) {
                action.mode = RuleActionMode.DEFAULT;
            }
            if (action.replacement == null) {
                action.replacement = "";
            }
            if (action.color == null) {
                action.color = RuleTextColor.DEFAULT;
            }
            if (action.replacement.length() > 512) {
                action.replacement = action.replacement.substring(0, 512);
            }
        }
    }
}
