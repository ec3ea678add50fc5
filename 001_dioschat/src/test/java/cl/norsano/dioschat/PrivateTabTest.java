/*
 * Checks reply clicks, teleport-request clicks and the unread count in the Privado tab. One game
 * is started for the class with the player named Ana. The tests share that session, so private
 * lines and request state from one test remain for the next.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.status;
import static cl.norsano.dioschat.Game.styleAt;
import static cl.norsano.dioschat.Game.tab;
import static cl.norsano.dioschat.Game.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_408;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateTabTest {
    private static final String REQUEST = " quiere teletransportarse a ti. Usa /tpaccept o /tpcancel.";

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        // Sets the local player's name to Ana for the whole class.
        run("user Ana");
    }

    @Test
    void aReplyClickPreparesTheReplyCommandOrTheConfiguredOne() throws Exception {
        run("game Recibido de Eva » hola Ana");
        tab("Privado");
        // The sender's name in the Privado line carries a click value that names the reply action
        // and the nick.
        assertEquals("organizador_d3_chat:reply:Eva", styleAt("Eva").method_10955());

        run("click Eva");
        // With no command configured, the click fills the chat field with "/msg Eva " so a reply
        // can be typed after it.
        assertEquals("/msg Eva ", ((class_408) CLIENT.field_1755).chatText());

        // A reply command set on the Privado config page replaces the default, and {nick} is
        // filled with the clicked name.
        run("press ⚙ Config", "press Privado", "press Comandos", "type 1 /tell {nick} hola", "close", "click Eva");
        assertEquals("/tell Eva hola", ((class_408) CLIENT.field_1755).chatText());
    }

    @Test
    void onlyTheNewestTeleportRequestCanBeAccepted() throws Exception {
        run("game Luis" + REQUEST, "game Alex" + REQUEST);
        tab("Privado");
        // Both requests are shown, but only the newest one, from Alex, gets the [Aceptar] suffix.
        assertTrue(hudLines().contains("→ Luis » quiere teletransportarse a ti. Usa /tpaccept o /tpcancel."));
        assertTrue(hudLines().contains("→ Alex » quiere teletransportarse a ti. Usa /tpaccept o /tpcancel.  [Aceptar]"));

        run("click Luis");
        // Clicking the older request is refused, and the message names the newest requester.
        assertEquals("Solo puede aceptarse la solicitud más reciente: Alex.", status());
        run("click Alex");
        assertEquals("/tpaccept", ((class_408) CLIENT.field_1755).chatText());

        // After one acceptance, Luis's request becomes the acceptable one; after a second
        // acceptance no request is left.
        run("game Solicitud de teletransporte aceptada.", "click Luis");
        assertEquals("/tpaccept", ((class_408) CLIENT.field_1755).chatText());
        run("game Solicitud de teletransporte aceptada.", "click Luis");
        assertEquals("No hay una solicitud de TP pendiente registrada.", status());
    }

    @Test
    void theUnreadCountShowsOnThePrivadoButtonUntilPrivadoIsViewed() throws Exception {
        tab("Privado");
        run("game Recibido de Steve » visto");
        // While Privado is the shown tab, a new private line adds no count to its button.
        assertEquals("Privado", widget("Privado").message().getString());

        tab("Global");
        for (int i = 0; i < 2; i++) run("game Recibido de Steve » " + i);
        // Away from Privado, unread lines appear as a count in the button label.
        assertEquals(List.of("Privado (2)"), labelsStartingWith("Privado"));
        for (int i = 0; i < 98; i++) run("game Recibido de Steve » " + i);
        // 2 + 98 = 100 unread lines, and the label caps the count at 99+.
        assertEquals(List.of("Privado (99+)"), labelsStartingWith("Privado"));

        tab("Privado");
        // Showing Privado clears the count.
        assertEquals(List.of("Privado"), labelsStartingWith("Privado"));
    }

    private static List<String> labelsStartingWith(String prefix) {
        // Matches by prefix so that both "Privado" and "Privado (n)" are found.
        return CLIENT.field_1755.widgets().stream()
                .map(widget -> widget.message().getString()).filter(label -> label.startsWith(prefix)).toList();
    }
}
