/*
 * Checks the stored history and what survives leaving a server. The first test builds its own
 * ChatTabManager from the loaded config and feeds it lines directly. The second test uses the game
 * started for the class.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.status;
import static cl.norsano.dioschat.Game.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_2561;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
    }

    @Test
    void privateAndOtherLinesAreCappedSeparately() {
        ChatTabsConfig config = ChatTabsConfig.load();
        config.maxStoredMessages = 50;
        ChatTabManager manager = new ChatTabManager(config);
        // Three private lines and sixty chat lines go in with a cap of 50, and private lines are
        // counted apart from the rest.
        for (int i = 0; i < 3; i++) manager.receiveGameMessage(class_2561.method_43470("Recibido de Eva » " + i));
        for (int i = 0; i < 60; i++) manager.receivePlayerChat(class_2561.method_43470("<Bob> línea " + i));

        manager.switchTo(ChatTab.PRIVATE, CLIENT);
        // Privado holds only the three private lines, none of them dropped.
        assertEquals(3, hudLines().size());
        manager.switchTo(ChatTab.TRANQUIL, CLIENT);
        assertEquals(53, hudLines().size());
        // Indexes 0 to 2 are the private lines, so index 3 is the oldest kept chat line, "línea
        // 10".
        assertEquals("<Bob> línea 10", hudLines().get(3));
    }

    @Test
    void leavingDropsPendingTeleportRequestsAndKeepsTheHistory() throws Exception {
        // A teleport request arrives, and then the player leaves and joins again.
        run("game Luis quiere teletransportarse a ti. Usa /tpaccept o /tpcancel.", "leave", "join");
        tab("Privado");

        // The request line is still in the Privado history after the rejoin.
        assertTrue(hudLines().contains("→ Luis » quiere teletransportarse a ti. Usa /tpaccept o /tpcancel."));
        run("click Luis");
        // The pending request was dropped on leave, so clicking the name only reports that no
        // request is pending.
        assertEquals("No hay una solicitud de TP pendiente registrada.", status());
    }
}
