/*
 * Tests RuleEngine, RulePatternMatcher and ChatRule.validate without a game. Every check runs
 * against one fixed RuleContext for the line "[Lobos] Bob » vendo 3 picos": author "[Lobos] Bob",
 * message "vendo 3 picos", Bob, Lobos, delimiter » and category General. The matches and captures
 * helpers wrap the given conditions in a fresh ChatRule and call RuleEngine.testSingleRule. They
 * return whether the rule matched, or the variables it captured.
 */
package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RuleEngineTest {
    private final RuleContext context = new RuleContext("[Lobos] Bob » vendo 3 picos", "[Lobos] Bob", "vendo 3 picos",
            "Bob", "Lobos", "", "", "»", "General", "");

    @Test
    void conditionsJoinLeftToRightWithoutPrecedence() {
        // A O B Y C with A true and C false: (A O B) Y C is false, where A O (B Y C) would be true.
        assertFalse(matches(condition(RuleJoin.FIRST, "vendo"), condition(RuleJoin.OR, "nada"), condition(RuleJoin.AND, "nada")));
        // AND_NOT passes because the message lacks "compro", and OR_NOT rescues a failing first
        // condition for the same reason.
        assertTrue(matches(condition(RuleJoin.FIRST, "vendo"), condition(RuleJoin.AND_NOT, "compro")));
        assertTrue(matches(condition(RuleJoin.FIRST, "nada"), condition(RuleJoin.OR_NOT, "compro")));

        // A disabled condition is skipped: next to a true "vendo" the rule still matches, but a
        // rule whose only condition is disabled does not.
        RuleCondition disabled = condition(RuleJoin.AND, "nada");
        disabled.enabled = false;
        assertTrue(matches(condition(RuleJoin.FIRST, "vendo"), disabled));
        assertFalse(matches(disabled));
    }

    @Test
    void eachConditionTypeComparesItsTarget() {
        List<List<Object>> cases = List.of(
                List.of(RuleConditionType.EXACT, RuleTarget.MESSAGE, "VENDO 3 PICOS", true),
                List.of(RuleConditionType.CONTAINS, RuleTarget.AUTHOR, "lobos", true),
                List.of(RuleConditionType.NOT_CONTAINS, RuleTarget.MESSAGE, "picos", false),
                List.of(RuleConditionType.STARTS_WITH, RuleTarget.FULL_LINE, "[lobos]", true),
                List.of(RuleConditionType.ENDS_WITH, RuleTarget.MESSAGE, "vendo", false),
                List.of(RuleConditionType.USER_IS, RuleTarget.MESSAGE, "bob", true),
                List.of(RuleConditionType.USER_NOT, RuleTarget.MESSAGE, "bob", false),
                List.of(RuleConditionType.CLAN_IS, RuleTarget.MESSAGE, "Osos", false),
                List.of(RuleConditionType.CLAN_NOT, RuleTarget.MESSAGE, "Osos", true),
                List.of(RuleConditionType.CONTAINS_NUMBER, RuleTarget.AUTHOR, "", false),
                List.of(RuleConditionType.CONTAINS_NUMBER, RuleTarget.MESSAGE, "", true),
                List.of(RuleConditionType.CONTAINS, RuleTarget.CATEGORY, "General", true));
        // Each row holds type, target, value and the expected result. Text checks ignore case:
        // EXACT passes with "VENDO 3 PICOS" and STARTS_WITH with "[lobos]". USER_IS and CLAN_IS
        // compare Bob and Lobos even when the target is MESSAGE. CONTAINS_NUMBER finds the 3 in
        // the message but no digit in the author.
        for (List<Object> c : cases) {
            RuleCondition condition = new RuleCondition(RuleJoin.FIRST, (RuleTarget) c.get(1), (RuleConditionType) c.get(0), (String) c.get(2));
            assertEquals(c.get(3), matches(condition), c.toString());
        }
    }

    @Test
    void aPatternFallsBackToTheMessageThenTheFullLineAndCapturesItsVariables() {
        // The pattern does not fit the author, so it is tried on the message, where numero takes 3
        // and palabra takes picos.
        RuleCondition onAuthor = new RuleCondition(RuleJoin.FIRST, RuleTarget.AUTHOR, RuleConditionType.PATTERN, "vendo {numero} {palabra}");
        Map<String, String> captured = captures(onAuthor);
        assertEquals(List.of("3", "picos"), List.of(captured.get("numero"), captured.get("palabra")));

        // The message alone does not hold the brackets, so the full line is tried, and the doubled
        // spaces around » still match single ones.
        RuleCondition onMessage = new RuleCondition(RuleJoin.FIRST, RuleTarget.MESSAGE, RuleConditionType.PATTERN, "[{clan}] {user}  »  {mensaje}");
        assertEquals("vendo 3 picos", captures(onMessage).get("mensaje"));
        onMessage.value = "[{clan}] {user} » compro {mensaje}";
        assertFalse(matches(onMessage));
    }

    @Test
    void patternVariablesTakeTheirOwnShapes() {
        // {entero} takes a sign and {decimal} takes a comma, but {entero} rejects 2.5.
        assertTrue(RulePatternMatcher.match("dio {entero} y {decimal}", "dio -3 y 2,5", context).matched());
        assertFalse(RulePatternMatcher.match("dio {entero}", "dio 2.5", context).matched());
        // {comando} takes /spawn, and {cualquiera} may capture nothing.
        assertEquals(Map.of("comando", "/spawn", "cualquiera", ""), RulePatternMatcher.match("usa {comando}{cualquiera}", "usa /spawn", context).captures());
        assertFalse(RulePatternMatcher.match("{usuario} hola", "Bob hola", context).matched());
        // With a context, {clan} has to equal its clan Lobos, so Osos fails; with a null context
        // any clan word passes.
        assertFalse(RulePatternMatcher.match("clan {clan}", "clan Osos", context).matched());
        assertTrue(RulePatternMatcher.match("clan {clan}", "clan Osos", null).matched());
        // {User} is filled with Bob despite its capital letter, and {premio}, absent from the
        // context, becomes empty.
        assertEquals("Bob de Lobos: ", RulePatternMatcher.replaceVariables("{User} de {clan}: {premio}", context));
    }

    @Test
    void validateRepairsARuleReadFromAFile() {
        // The JSON has a blank id, an empty name, a null condition, an OR condition with a null
        // value, a condition with a null join and a 600-character value, and a GLOBAL action with
        // a null mode.
        ChatRule rule = new Gson().fromJson("{\"id\": \" \", \"name\": \"\", \"conditions\": [null, {\"join\": \"OR\", \"value\": null},"
                + " {\"join\": null, \"type\": \"EXACT\", \"value\": \"" + "x".repeat(600) + "\"}], \"actions\": {\"GLOBAL\": {\"mode\": null}}}", ChatRule.class);
        rule.validate();

        // After validate, the rule has a new id and a default name. The null condition is dropped,
        // the first join becomes FIRST and the missing join becomes AND. The null value becomes ""
        // and the long one is cut to 512. Every ChatTab gets an action.
        assertFalse(rule.id.isBlank());
        assertEquals("Regla sin nombre", rule.name);
        assertEquals(List.of(RuleJoin.FIRST, RuleJoin.AND), rule.conditions.stream().map(c -> c.join).toList());
        assertEquals(List.of(0, 512), rule.conditions.stream().map(c -> c.value.length()).toList());
        assertEquals(RuleActionMode.DEFAULT, rule.action(ChatTab.GLOBAL).mode);
        assertEquals(ChatTab.values().length, rule.actions.size());
    }

    private boolean matches(RuleCondition... conditions) {
        ChatRule rule = new ChatRule();
        rule.conditions.addAll(List.of(conditions));
        return RuleEngine.testSingleRule(rule, context).matched();
    }

    private Map<String, String> captures(RuleCondition condition) {
        ChatRule rule = new ChatRule();
        rule.conditions.add(condition);
        return RuleEngine.testSingleRule(rule, context).variables();
    }

    /**
     * A CONTAINS check on the message, so joins are tested with plain words.
     */
    private static RuleCondition condition(RuleJoin join, String contains) {
        return new RuleCondition(join, RuleTarget.MESSAGE, RuleConditionType.CONTAINS, contains);
    }
}
