/*
 * Checks ChatTabsConfig.validate and its entry helpers on a fresh in-memory config, with no game
 * running. Each test sets public fields directly, calls validate, and then asserts what validate
 * left behind. The tests cover clamping of the history size, cleaning of keyword and nick lists,
 * first-run delimiter states, the configVersion 3 template migration, the always-visible Global
 * tab and edits that would create a duplicate.
 */
package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigRulesTest {
    private final ChatTabsConfig config = new ChatTabsConfig();

    @Test
    void theHistorySizeIsClampedAndListsAreCleaned() {
        config.maxStoredMessages = 20;
        config.tradeKeywords = new ArrayList<>(Arrays.asList(" Vendo ", "vendo", "", null, "Cámbio", "cambio"));
        config.personalUsers = new ArrayList<>(List.of("Eva", "no válido", "eva"));
        config.validate();
        // 20 is below the lower bound and becomes 50; the second half shows 9000 cut down to the
        // upper bound, 5000.
        assertEquals(50, config.maxStoredMessages);
        // Entries are trimmed, and blanks and null are dropped. A later entry that equals an
        // earlier one, ignoring case and accents, is removed, so " Vendo " stays as "Vendo" while
        // "vendo" and "cambio" go.
        assertEquals(List.of("Vendo", "Cámbio"), config.tradeKeywords);
        // The nick containing a space is dropped as invalid, and "eva" is dropped as a
        // case-insensitive repeat of "Eva".
        assertEquals(List.of("Eva"), config.personalUsers);

        config.maxStoredMessages = 9000;
        config.validate();
        assertEquals(5000, config.maxStoredMessages);
    }

    @Test
    void delimiterStatesAreSetOnTheFirstRunOnly() {
        config.validate();
        // On a first validate only ":" and "»" are active, even though ">" can be enabled later.
        assertEquals(List.of(":", "»"), config.activeChatDelimiters());

        config.setEntryEnabled("chat_delimiters", ":", false);
        config.setEntryEnabled("chat_delimiters", ">", true);
        config.validate();
        // The second validate keeps the states the user set instead of resetting them to the
        // first-run defaults.
        assertEquals(List.of("»", ">"), config.activeChatDelimiters());
    }

    @Test
    void aConfigBeforeVersion4LosesOutgoingTemplatesFromTheIncomingList() {
        config.configVersion = 3;
        config.privateMessageTemplates = new ArrayList<>(List.of("Enviado a {player} » {message}", "[yo -> {player}] {message}"));
        config.validate();
        // Starting from configVersion 3, the outgoing-style entries are taken out and the list
        // ends up equal to the defaults.
        assertEquals(new ChatTabsConfig().privateMessageTemplates, config.privateMessageTemplates);

        config.privateMessageTemplates = new ArrayList<>(List.of("Enviado a {player} » {message}"));
        config.validate();
        // The migration does not run again on the next validate, so the same outgoing template now
        // survives.
        assertEquals(List.of("Enviado a {player} » {message}"), config.privateMessageTemplates);
    }

    @Test
    void globalIsAlwaysVisible() {
        config.visibleTabs = Map.of("GLOBAL", false, "TRADE", false);
        config.validate();
        // A stored false for GLOBAL is overwritten with true, while TRADE keeps its false.
        assertEquals(true, config.visibleTabs.get("GLOBAL"));
        assertFalse(config.isTabVisible(ChatTab.TRADE));

        config.setTabVisible(ChatTab.GLOBAL, false);
        // setTabVisible cannot hide Global either.
        assertTrue(config.isTabVisible(ChatTab.GLOBAL));
    }

    @Test
    void anEditCannotMakeADuplicate() {
        config.validate();
        // The rename fails because "compro" already exists when case is ignored.
        assertFalse(config.updateEntry("trade", config.tradeKeywords, "vendo", "COMPRO", false));
        // Renaming an entry to a case variant of itself succeeds, so the duplicate check does not
        // compare the entry against itself.
        assertTrue(config.updateEntry("trade", config.tradeKeywords, "vendo", "Vendo", false));
        assertEquals(List.of("Vendo", "compro"), config.tradeKeywords);
    }
}
