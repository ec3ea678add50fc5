/*
 * Checks the Personal and Grupo filters, both through ChatTabManager and directly through
 * PersonalFilter.matches. Before each test a fresh config is loaded from an empty temporary game
 * dir. That config lists Eva as a personal and group user, "diamantes" as a search term and
 * "vendo" as a blocked term.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.hudLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2561;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersonalGroupTest {
    private ChatTabsConfig config;

    @BeforeEach
    void load(@TempDir Path gameDir) {
        // Points the game dir at this test's fresh folder before load, so each test starts from
        // defaults.
        System.setProperty("standin.gameDir", gameDir.toString());
        config = ChatTabsConfig.load();
        config.personalUsers.add("Eva");
        config.personalSearchTerms.add("diamantes");
        config.personalBlockedTerms.add("vendo");
        config.groupUsers.add("Eva");
        // Grupo is hidden by default, so it is made visible before a test switches to it.
        config.setTabVisible(ChatTab.GROUP, true);
        config.validate();
    }

    @Test
    void personalAndGrupoShowTheirLines() {
        ChatTabManager manager = new ChatTabManager(config);
        for (String line : List.of("<Eva> vendo tierra", "<Bob> busco diamantes", "<Bob> vendo diamantes", "<Bob> hola")) {
            manager.receivePlayerChat(class_2561.method_43470(line));
        }

        manager.switchTo(ChatTab.PERSONAL, CLIENT);
        // Eva's line shows despite the blocked "vendo" because she is listed. Bob's "vendo
        // diamantes" is blocked, and his "hola" matches no term.
        assertEquals(List.of("<Eva> vendo tierra", "<Bob> busco diamantes"), hudLines());
        manager.switchTo(ChatTab.GROUP, CLIENT);
        // Grupo keeps only lines from its listed user.
        assertEquals(List.of("<Eva> vendo tierra"), hudLines());
    }

    @Test
    void personalRulesOverrideMatchAllAndWholeWord() {
        // By default a listed user outranks blocked terms; with personalUsersOverrideBlockedTerms
        // off, "vendo" blocks Eva's line too.
        assertTrue(PersonalFilter.matches("vendo tierra", "Eva", config));
        config.personalUsersOverrideBlockedTerms = false;
        assertFalse(PersonalFilter.matches("vendo tierra", "Eva", config));

        config.personalSearchTerms.add("oro");
        config.validate();
        // With two search terms, one match is enough by default, and personalMatchAll then
        // requires both.
        assertTrue(PersonalFilter.matches("busco diamantes", "Bob", config));
        config.personalMatchAll = true;
        assertFalse(PersonalFilter.matches("busco diamantes", "Bob", config));
        assertTrue(PersonalFilter.matches("busco diamantes y oro", "Bob", config));

        // Whole-word matching is on by default, so "tesoros" does not count as "oro"; once it is
        // turned off, the substring counts.
        assertFalse(PersonalFilter.matches("busco diamantes y tesoros", "Bob", config));
        config.personalWholeWord = false;
        assertTrue(PersonalFilter.matches("busco diamantes y tesoros", "Bob", config));
    }
}
