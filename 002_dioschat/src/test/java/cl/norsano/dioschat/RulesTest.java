/*
 * Drives ChatTabManager with rules added to a freshly loaded config in a temporary game folder.
 * Lines go in through receivePlayerChat and receiveGameMessage, and each tab is read by switching
 * to it and listing the HUD. Rule edits take effect after onConfigChanged, which also reapplies
 * the rules to lines already stored.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.styleAt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    private ChatTabsConfig config;
    private ChatTabManager manager;

    @BeforeEach
    void start(@TempDir Path gameDir) {
        System.setProperty("standin.gameDir", gameDir.toString());
        config = ChatTabsConfig.load();
        manager = new ChatTabManager(config);
    }

    @Test
    void rulesActPerTabTheFirstOneWinningAndAreAppliedAgainAfterAChange() {
        // "first" is created after "second" but new rules go to the top, so it is tried before
        // "second".
        ChatRule second = rule("vende");
        action(second, ChatTab.GLOBAL, RuleActionMode.HIDE, "");
        action(second, ChatTab.TRADE, RuleActionMode.SHOW_ORIGINAL, "").uppercase = true;
        ChatRule first = rule("vende");
        action(first, ChatTab.GLOBAL, RuleActionMode.REPLACE, "{user} vende algo").color = RuleTextColor.GOLD;
        first.action(ChatTab.GLOBAL).bold = true;
        action(first, ChatTab.TRANQUIL, RuleActionMode.HIDE, "");
        // Both rules match "Bob: vende pico" and "first" stops further rules by default, so
        // "first" alone decides. It replaces the line in GLOBAL and hides it in TRANQUIL, and
        // "second"'s TRADE action never runs.
        manager.onConfigChanged(CLIENT);

        manager.receivePlayerChat(class_2561.method_43470("Bob: vende pico"));
        manager.receivePlayerChat(class_2561.method_43470("Bob: hola"));

        assertEquals(List.of("Bob vende algo", "Bob: hola"), view(ChatTab.GLOBAL));
        // The replacement keeps the action's GOLD color and bold.
        assertEquals("gold bold", styleAt("vende algo").toString());
        assertEquals(List.of("Bob: hola"), view(ChatTab.TRANQUIL));
        assertEquals(List.of(), view(ChatTab.TRADE));

        // With stopAfterMatch off, "second" now also runs, so TRADE shows the uppercase original.
        // In GLOBAL "first"'s replacement still wins over "second"'s HIDE.
        first.stopAfterMatch = false;
        manager.onConfigChanged(CLIENT);
        assertEquals(List.of("BOB: VENDE PICO"), view(ChatTab.TRADE));
        assertEquals(List.of("Bob vende algo", "Bob: hola"), view(ChatTab.GLOBAL));
    }

    @Test
    void aLineARuleHidesInPrivadoIsNotCountedAsUnread() {
        action(rule("spam"), ChatTab.PRIVATE, RuleActionMode.HIDE, "");

        // The line the rule hides in PRIVATE adds no unread count, while the next one adds one.
        manager.receiveGameMessage(class_2561.method_43470("Recibido de Eva » spam"));
        assertEquals(0, manager.unreadPrivateMessages());
        manager.receiveGameMessage(class_2561.method_43470("Recibido de Eva » hola"));
        assertEquals(1, manager.unreadPrivateMessages());
    }

    /**
     * Adds a rule through config.addRule with one CONTAINS condition on the message.
     */
    private ChatRule rule(String contains) {
        ChatRule rule = config.addRule();
        rule.conditions.add(new RuleCondition(RuleJoin.FIRST, RuleTarget.MESSAGE, RuleConditionType.CONTAINS, contains));
        return rule;
    }

    /**
     * Sets mode and replacement on the rule's action for that tab and returns it for further
     * tweaks.
     */
    private static RuleTabAction action(ChatRule rule, ChatTab tab, RuleActionMode mode, String replacement) {
        RuleTabAction action = rule.action(tab);
        action.mode = mode;
        action.replacement = replacement;
        return action;
    }

    private List<String> view(ChatTab tab) {
        manager.switchTo(tab, CLIENT);
        return hudLines();
    }
}
