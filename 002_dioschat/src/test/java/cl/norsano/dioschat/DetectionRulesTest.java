/*
 * Unit checks of the detectors against a validated default ChatTabsConfig, with no running game.
 * ClanDetector reads clan, rank and sender from a bracket prefix, and ChatLineParser splits a line
 * that starts with the server name. CaptureVariableDetector picks a player name out of the text
 * and swaps it for {user}. As in the detect helper, ClanDetector always receives the
 * ChatLineParser result for the same line.
 */
package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DetectionRulesTest {
    /**
     * JUnit makes a new instance per test method, so each test starts from a fresh config.
     */
    private final ChatTabsConfig config = new ChatTabsConfig();

    @BeforeEach
    void validate() {
        config.validate();
    }

    @Test
    void theClanComesFromItsNameOrABracketAndTheRankIsTheCapitalsLeft() {
        config.clanName = "Lobos";
        ClanDetector.Result byName = detect("[Lobos] VIP Steve: hola");
        assertEquals(List.of("Lobos", "VIP", "Steve"), List.of(byName.clan(), byName.rank(), byName.sender()));
        assertTrue(byName.clanMessage());
        // The name must match the whole bracket, so [Lobosos] is not a Lobos clan message.
        assertFalse(detect("[Lobosos] Steve: hola").clanMessage());

        // With no clan name, [ABC] is still read as clan with rank MOD but not flagged as a clan
        // message, while [Privado] yields an empty clan.
        config.clanName = "";
        ClanDetector.Result byBracket = detect("[ABC] MOD Steve: hola");
        assertEquals(List.of("ABC", "MOD"), List.of(byBracket.clan(), byBracket.rank()));
        assertFalse(byBracket.clanMessage());
        assertEquals("", detect("[Privado] Steve: hola").clan());
    }

    @Test
    void aLineStartingWithTheServerNameSplitsAfterItsSeparator() {
        config.serverName = "DIOSESMON";
        ChatLineParser.Parsed parsed = ChatLineParser.parse("DIOSESMON >>> hola a todos", config);
        assertEquals(List.of("DIOSESMON", ">>>", "hola a todos"), List.of(parsed.author(), parsed.delimiter(), parsed.message()));
        assertTrue(parsed.exactServerAuthor());
        assertNull(parsed.sender());

        // DIOSESMONx does not count as the server name, so no author is split off.
        assertEquals("", ChatLineParser.parse("DIOSESMONx >>> hola", config).author());
    }

    @Test
    void theCapturedUserIsFoundAndTurnedIntoAVariable() {
        assertEquals("Steve", CaptureVariableDetector.detectUser("El usuario Steve ha entrado", ""));
        assertEquals("Alex", CaptureVariableDetector.detectUser("Alex quiere teletransportarse a ti", null));
        assertEquals("Luis", CaptureVariableDetector.detectUser("Luis se ha desconectado", null));
        // A sender given as the second argument wins over a name found in the text; with "" or
        // null the text phrases are searched.
        assertEquals("Eva", CaptureVariableDetector.detectUser("El usuario Steve ha entrado", "Eva"));
        assertEquals("", CaptureVariableDetector.detectUser("hola a todos", null));
        // Whole words are replaced regardless of case: Bob and bob become {user}, but Bobby stays.
        assertEquals("{user} y Bobby: {user}", CaptureVariableDetector.replaceUserWithVariable("Bob y Bobby: bob", "Bob"));
    }

    private ClanDetector.Result detect(String line) {
        return ClanDetector.detect(line, ChatLineParser.parse(line, config), config);
    }
}
