/*
 * Plays one game as user Ana through Game's runner to check the nick-click and teleport-accept
 * links in the chat HUD. It also checks how Config > Comandos changes or turns off the commands
 * these links type. Both tests share the game started in @BeforeAll, so each one switches back the
 * command toggle it turned off before it ends.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.hud;
import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.status;
import static cl.norsano.dioschat.Game.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_338;
import net.minecraft.class_408;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateTabTest {
    /**
     * Tail of a teleport request line; each test puts a player name in front of it.
     */
    private static final String REQUEST = " quiere teletransportarse a ti. Usa /tpaccept o /tpcancel.";
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        run("user Ana");
    }

    @Test
    void aNickClickPreparesTheMessageCommandAsComandosSetsIt() throws Exception {
        run("chat <Eva> hola a todos");
        tab("General");
        run("click Eva");
        // Clicking a nick fills the chat input with the message command for that nick, ending in a
        // space.
        assertEquals("/msg Eva ", chatText());

        run("press ⚙ Config", "press Comandos", "type 1 /tell {user} ", "press Cerrar", "click Eva");
        assertEquals("/tell Eva ", chatText());
        // The new template is kept under the "message" command setting, and {user} is filled in on
        // click.
        assertEquals("/tell {user} ", Game.saved("organizador-d3-chat/config.json", ChatTabsConfig.class).commandSetting("message").template);

        // This toggle turns the message command off, so the click only reports it in the status.
        run("press ⚙ Config", "press Comandos", "press Existe", "press Cerrar", "click Eva");
        assertEquals("El comando de mensaje privado está desactivado en Config > Comandos.", status());
        run("press ⚙ Config", "press Comandos", "press No existe", "press Cerrar");
    }

    @Test
    void onlyTheNewestTeleportRequestCanBeAccepted() throws Exception {
        // Leaving and joining starts a new session before two requests arrive, Luis first and Alex
        // last.
        run("leave", "join", "game Luis" + REQUEST, "game Alex" + REQUEST);
        tab("Privado");
        assertTrue(hudLines().contains("→ Alex » quiere teletransportarse a ti. Usa /tpaccept o /tpcancel.  [Aceptar]"));

        // Luis's request is older, so its [Aceptar] is refused and names Alex.
        clickIn("Luis »", "[Aceptar]");
        assertEquals("Solo puede aceptarse la solicitud más reciente: Alex.", status());
        clickIn("Alex »", "[Aceptar]");
        assertEquals("/tpaccept", chatText());

        // The third Existe toggle turns the accept command off.
        run("press ⚙ Config", "press Comandos", "press Existe 3", "press Cerrar");
        clickIn("Alex »", "[Aceptar]");
        assertEquals("El comando para aceptar TP está desactivado en Config > Comandos.", status());
        run("press ⚙ Config", "press Comandos", "press No existe", "press Cerrar");

        // After rejoining, the old request line still shows, but no pending request is registered,
        // so [Aceptar] reports none.
        run("leave", "join");
        assertTrue(hudLines().contains("→ Alex » quiere teletransportarse a ti. Usa /tpaccept o /tpcancel.  [Aceptar]"));
        clickIn("Alex »", "[Aceptar]");
        assertEquals("No hay una solicitud de TP pendiente registrada.", status());
    }

    /**
     * Reads the text typed in the open chat screen, cast to class_408.
     */
    private static String chatText() {
        return ((class_408) CLIENT.field_1755).chatText();
    }

    /** Clicks the first character of TEXT in the newest HUD line holding LINE, as the runner's click does. */
    private static void clickIn(String line, String text) {
        class_338 chatHud = hud();
        // Walks up from the newest HUD line, the last in the list, to the first one holding LINE.
        int index = hudLines().size() - 1;
        while (!hudLines().get(index).contains(line)) index--;
        // The x value is the column times CHAR_WIDTH, and the y value counts rows from the newest
        // line; the +1 puts the point inside the cell. For example, column 10 of the second-newest
        // line gives x = 10·CHAR_WIDTH+1 and y = LINE_HEIGHT+1.
        int x = hudLines().get(index).indexOf(text) * class_338.CHAR_WIDTH + 1;
        int y = (hudLines().size() - 1 - index) * class_338.LINE_HEIGHT + 1;
        // The click goes through the screen's allowMouseClick event with button 0.
        CLIENT.field_1755.allowMouseClickEvent().invoker().allowMouseClick(CLIENT.field_1755, x, y, 0);
    }
}
