/*
 * Checks muting in the Tranquilo tab. Clicking a nick mutes that user for the session, and
 * ChatTabManager keeps temporary and permanent mutes, moves users between the two kinds, and lists
 * each user once. Permanent mutes are written to the config file.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.status;
import static cl.norsano.dioschat.Game.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranquiloTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
    }

    @Test
    void clickingANickInTranquiloMutesItForTheSession() throws Exception {
        run("chat <Bob> hola", "chat <Eva> hola");
        tab("Tranquilo");

        // Clicking a nick while Tranquilo is shown mutes that user for the session.
        run("click Bob");

        assertEquals("Bob fue silenciado temporalmente en Tranquilo.", status());
        run("chat <Bob> sigo aquí");
        // Both Bob's earlier line and his new one are hidden, leaving only Eva's.
        assertEquals(List.of("<Eva> hola"), hudLines());
    }

    @Test
    void mutesAreTemporaryOrPermanentAndEachUserIsListedOnce() throws Exception {
        ChatTabsConfig config = ChatTabsConfig.load();
        ChatTabManager manager = new ChatTabManager(config);

        manager.addTemporaryMute("Zoe", CLIENT);
        manager.addPermanentMute("Max", CLIENT);
        // Permanent entries are listed before temporary ones.
        assertEquals(List.of(new ChatTabManager.MuteEntry("Max", true), new ChatTabManager.MuteEntry("Zoe", false)),
                manager.muteEntries());

        // Making Zoe permanent appends her to the saved permanent list after Max.
        manager.setMutePermanent("Zoe", true, CLIENT);
        assertEquals(List.of("Max", "Zoe"), Game.saved("organizador-d3-chat.json", ChatTabsConfig.class).permanentMutedUsers);
        // Making Max temporary removes him from the permanent list, so Zoe now comes first.
        manager.setMutePermanent("Max", false, CLIENT);
        assertEquals(List.of(new ChatTabManager.MuteEntry("Zoe", true), new ChatTabManager.MuteEntry("Max", false)),
                manager.muteEntries());

        // A disabled permanent mute lets a temporary one in beside it; the user is still listed once.
        config.setEntryEnabled("muted_permanent", "Zoe", false);
        manager.addTemporaryMute("Zoe", CLIENT);
        assertEquals(2, manager.muteEntries().size());

        // unmute clears both kinds of mute, including Zoe's disabled permanent entry.
        manager.unmute("Max", CLIENT);
        manager.unmute("Zoe", CLIENT);
        assertTrue(manager.muteEntries().isEmpty());
        assertFalse(config.permanentMutedUsers.contains("Zoe"));
    }
}
