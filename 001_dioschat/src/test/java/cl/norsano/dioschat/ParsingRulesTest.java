/*
 * Unit checks for ChatLineParser, TemplateMatcher and TextMatchUtil over a default validated
 * config, with no game running. ChatLineParser splits a line into author, sender and message at a
 * delimiter, and the matchers decide whether text fits a template or holds keywords.
 */
package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParsingRulesTest {
    private final ChatTabsConfig config = new ChatTabsConfig();

    @BeforeEach
    void validate() {
        // Each test gets the validated defaults, including the active delimiters.
        config.validate();
    }

    @Test
    void aLineSplitsAtTheEarliestDelimiterAndTheLongerOneOnATie() {
        // Both "»" and ":" occur, and "»" comes first, so the line splits there and the colon
        // stays in the message. The sender is the author without its bracket tag.
        ChatLineParser.Parsed parsed = parse("[VIP] Bob » hola: qué tal");
        assertEquals("[VIP] Bob", parsed.author());
        assertEquals("Bob", parsed.sender());
        assertEquals("hola: qué tal", parsed.message());

        // ">" and ">>" both start at the same index, and the longer ">>" wins the tie.
        config.chatDelimiters.add(">>");
        config.setEntryEnabled("chat_delimiters", ">", true);
        assertEquals(">>", parse("Bob >> hola").delimiter());
    }

    @Test
    void aColonNeedsABracketARankOrABareNick() {
        // A colon splits only after a bare nick, a bracket tag plus nick, or a rank written like
        // VIP plus nick. "Vip Bob", "A las 12" and the colon inside a URL give no sender.
        assertEquals("Bob", parse("Bob: hola").sender());
        assertEquals("Bob", parse("[Clan] Bob: hola").sender());
        assertEquals("Bob", parse("VIP Bob: hola").sender());
        assertNull(parse("Vip Bob: hola").sender());
        assertNull(parse("A las 12: hola").sender());
        assertNull(parse("Mira http://mapa.cl").sender());
    }

    @Test
    void onlyTheExactServerNameIsTheServer() {
        config.serverName = "DIOSESMON";
        // An author exactly equal to serverName marks the line as the server's and yields no
        // sender. A longer name that only starts with it is a normal player.
        assertTrue(parse("DIOSESMON » hola").exactServerAuthor());
        assertNull(parse("DIOSESMON » hola").sender());
        assertEquals("DIOSESMONsitos", parse("DIOSESMONsitos » hola").sender());
    }

    @Test
    void templatesMatchAnywhereInTheLineAndGiveThePlayer() {
        // The template matches after a "[Mundo]" prefix, and the player comes back lowercased.
        assertEquals(new TemplateMatcher.Match(true, "steve"),
                TemplateMatcher.match("[Mundo] Steve te susurra: hola", "{player} te susurra: {message}"));
        // A template with no placeholders matches while ignoring case and accents ("ÉL" against
        // "el") and returns a null player.
        assertEquals(new TemplateMatcher.Match(true, null), TemplateMatcher.match("ÉL te llama", "el te"));
        assertFalse(TemplateMatcher.match("hola", "{player} te susurra: {message}").matched());
        // firstMatch tries the templates in order; "{player} dice" fails on this line, so the
        // second template gives "eva".
        assertEquals("eva", TemplateMatcher.firstMatch("Hola de Eva", List.of("{player} dice", "{message} de {player}")).player());
    }

    @Test
    void wholeWordMatchingNeedsAWordEdge() {
        // With whole-word mode on, "oro" inside "tesoro" fails and "oro," passes; with it off, the
        // substring counts. Accents are ignored, so "PIÑA" matches "pina", and containsAll over an
        // empty list is false.
        assertFalse(TextMatchUtil.containsAny("busco tesoro", List.of("oro"), true));
        assertTrue(TextMatchUtil.containsAny("vendo oro, barato", List.of("oro"), true));
        assertTrue(TextMatchUtil.containsAny("busco tesoro", List.of("oro"), false));
        assertTrue(TextMatchUtil.containsAny("VENDO PIÑA", List.of("pina"), true));
        assertFalse(TextMatchUtil.containsAll("vendo oro", List.of(), true));
    }

    private ChatLineParser.Parsed parse(String line) {
        return ChatLineParser.parse(line, config);
    }
}
