/*
 * Decides which chat rules fit a message and what each chat tab should show as a result. evaluate
 * walks the rules in list order and tests each enabled rule against its own copy of the context.
 * matchesRule folds a rule's conditions left to right, and each condition is either a normalized
 * text comparison or a RulePatternMatcher match whose captures are written into that copy. Names,
 * variables and per-tab displays of matching rules are merged into a RuleEvaluation, where earlier
 * rules keep priority.
 */
package cl.norsano.dioschat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class RuleEngine {
    /**
     * A signed integer or decimal, with a dot or a comma as separator, such as "-3" or "2,5".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?");

    private RuleEngine() {}

    static RuleEvaluation evaluate(List<ChatRule> rules, RuleContext baseContext) {
        RuleEvaluation eval = new RuleEvaluation();
        if (rules == null || baseContext == null) return eval;
        for (ChatRule rule : rules) {
            if (rule == null || !rule.enabled) continue;
            rule.validate();
            // This rule's pattern captures go into the copy, not into baseContext.
            RuleContext context = baseContext.copy();
            if (!matchesRule(rule, context)) continue;
            eval.addMatchedRule(rule.name);
            eval.mergeVariables(context.variables);
            // A tab left at DEFAULT is untouched by this rule. REPLACE fills {variables} from this
            // rule's context, and other modes carry empty text. setIfUnset keeps the first display
            // set for each tab, so an earlier rule wins.
            for (ChatTab tab : ChatTab.values()) {
                RuleTabAction action = rule.action(tab);
                if (action.mode == RuleActionMode.DEFAULT) continue;
                String replacement = action.mode == RuleActionMode.REPLACE
                        ? RulePatternMatcher.replaceVariables(action.replacement, context)
                        : "";
                eval.setIfUnset(tab, new RuleDisplay(action.mode, replacement, rule.name,
                        action.color, action.bold, action.uppercase));
            }
            // Only a rule that matched can stop the scan.
            if (rule.stopAfterMatch) break;
        }
        return eval;
    }

    /**
     * Unlike evaluate, this checks neither enabled nor validate, and it reports the variables
     * captured while matching.
     */
    static TestResult testSingleRule(ChatRule rule, RuleContext baseContext) {
        if (rule == null || baseContext == null) {
            return new TestResult(false, Map.of(), "No hay una regla seleccionada.");
        }
        RuleContext context = baseContext.copy();
        boolean ok = matchesRule(rule, context);
        return new TestResult(ok, new LinkedHashMap<>(context.variables), ok
                ? "La regla coincide."
                : "La regla no coincide con el mensaje de prueba.");
    }

    /**
     * Runs evaluate's per-rule steps for one rule, ignoring its enabled flag.
     */
    static RuleEvaluation previewSingleRule(ChatRule rule, RuleContext baseContext) {
        RuleEvaluation eval = new RuleEvaluation();
        if (rule == null || baseContext == null) return eval;
        rule.validate();
        RuleContext context = baseContext.copy();
        if (!matchesRule(rule, context)) return eval;
        eval.addMatchedRule(rule.name);
        eval.mergeVariables(context.variables);
        for (ChatTab tab : ChatTab.values()) {
            RuleTabAction action = rule.action(tab);
            if (action.mode == RuleActionMode.DEFAULT) continue;
            String replacement = action.mode == RuleActionMode.REPLACE
                    ? RulePatternMatcher.replaceVariables(action.replacement, context)
                    : "";
            eval.setIfUnset(tab, new RuleDisplay(action.mode, replacement, rule.name,
                    action.color, action.bold, action.uppercase));
        }
        return eval;
    }

    /**
     * Folds enabled conditions left to right with no precedence, so A, OR B, AND C gives
     * (A||B)&&C. The first active condition seeds the result whatever its join, and a later null
     * or FIRST join counts as AND. With no active conditions the result is false. Every condition
     * is evaluated, even after the outcome is fixed, so captures from later PATTERN conditions
     * still reach ctx.
     */
    private static boolean matchesRule(ChatRule rule, RuleContext ctx) {
        if (rule.conditions == null || rule.conditions.isEmpty()) return false;
        Boolean result = null;
        int activeCount = 0;
        for (RuleCondition c : rule.conditions) {
            if (c == null || !c.enabled) continue;
            boolean ok = matchesCondition(c, ctx);
            RuleJoin join = activeCount == 0
                    ? RuleJoin.FIRST
                    : (c.join == null || c.join == RuleJoin.FIRST ? RuleJoin.AND : c.join);
            if (result == null) {
                result = ok;
            } else {
                result = switch (join) {
                    case FIRST, AND -> result && ok;
                    case OR -> result || ok;
                    case AND_NOT -> result && !ok;
                    case OR_NOT -> result || !ok;
                };
            }
            activeCount++;
        }
        return result != null && result;
    }

    /**
     * A null value counts as "" and a null type as CONTAINS. Both sides go through normalize, so
     * case does not matter. The USER and CLAN types compare the context's user or clan and ignore
     * c.target. A blank needle makes CONTAINS false and NOT_CONTAINS true.
     */
    private static boolean matchesCondition(RuleCondition c, RuleContext ctx) {
        String needle = c.value == null ? "" : c.value.trim();
        String target = ctx.target(c.target);
        RuleConditionType type = c.type == null ? RuleConditionType.CONTAINS : c.type;
        return switch (type) {
            case EXACT -> normalize(target).equals(normalize(needle));
            case CONTAINS -> contains(target, needle);
            case NOT_CONTAINS -> !contains(target, needle);
            case STARTS_WITH -> normalize(target).startsWith(normalize(needle));
            case ENDS_WITH -> normalize(target).endsWith(normalize(needle));
            case PATTERN -> matchPatternAndCapture(needle, target, ctx);
            case USER_IS -> normalize(ctx.user).equals(normalize(needle));
            case USER_NOT -> !normalize(ctx.user).equals(normalize(needle));
            case CLAN_IS -> normalize(ctx.clan).equals(normalize(needle));
            case CLAN_NOT -> !normalize(ctx.clan).equals(normalize(needle));
            case CONTAINS_NUMBER -> NUMBER.matcher(target == null ? "" : target).find();
        };
    }

    /**
     * Tries the chosen target, then the message, then the raw line, and skips any input equal to
     * the target. Captures of the first full match are put into ctx.
     */
    private static boolean matchPatternAndCapture(String pattern, String target, RuleContext ctx) {
        RulePatternMatcher.Match match = RulePatternMatcher.match(pattern, target, ctx);
        if (!match.matched() && ctx.message != null && !ctx.message.equals(target)) {
            match = RulePatternMatcher.match(pattern, ctx.message, ctx);
        }
        if (!match.matched() && ctx.rawLine != null && !ctx.rawLine.equals(target)) {
            match = RulePatternMatcher.match(pattern, ctx.rawLine, ctx);
        }
        if (!match.matched()) return false;
        match.captures().forEach(ctx::put);
        return true;
    }

    private static boolean contains(String target, String needle) {
        return needle != null && !needle.isBlank() && normalize(target).contains(normalize(needle));
    }

    /**
     * Null becomes "", and lower-casing uses ROOT so the result does not depend on the default
     * locale.
     */
    private static String normalize(String value) {
        return MessageClassifier.normalize(value == null ? "" : value).toLowerCase(Locale.ROOT);
    }

    /**
     * Carries the outcome of testSingleRule: whether the rule matched, the variables it captured
     * and a message for the user.
     */
    record TestResult(boolean matched, Map<String, String> variables, String explanation) {}

}
