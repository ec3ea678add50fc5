/*
 * Checks which tabs each incoming line reaches, how the mod answers the Fabric ALLOW_CHAT and
 * ALLOW_GAME events, and that every received line is also passed to AutoaccessBridge. One game is
 * started for the class with the player named Ana.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import cl.norsano.autoaccess.AutoaccessBridge;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutingTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        run("user Ana");
    }

    @Test
    void eachLineGoesToItsTabs() throws Exception {
        // Sends a trade chat line, a private message and a bracketed server notice.
        run("chat <Bob> vendo diamantes", "game Recibido de Steve » hola", "game [Servidor] Reinicio en 5 minutos");

        tab("Comercio");
        assertTrue(hudLines().contains("<Bob> vendo diamantes"));
        tab("Tranquilo");
        // Tranquilo leaves out the trade line.
        assertFalse(hudLines().contains("<Bob> vendo diamantes"));
        tab("Privado");
        assertTrue(hudLines().contains("→ Steve » hola"));
        tab("Servidor");
        // Servidor holds only the notice, and the chat and private lines stay out.
        assertEquals(List.of("[Servidor] Reinicio en 5 minutos"), hudLines());
    }

    @Test
    void theGameShowsALineOnlyWhenTheActiveTabShowsItAndDoesNotDrawItItself() throws Exception {
        tab("Global");
        // On Global the event returns true, so the game shows the line itself.
        assertTrue(allowChat("<Bob> hola a todos"));
        tab("Comercio");
        // On Comercio a line without a trade keyword is withheld, while one with "compro" is
        // allowed.
        assertFalse(allowChat("<Bob> hola otra vez"));
        assertTrue(allowChat("<Bob> compro hierro"));
        tab("Privado");
        // A private line on Privado is withheld from the game, yet the mod's formatted version of
        // it appears as the newest HUD line.
        assertFalse(ClientReceiveMessageEvents.ALLOW_GAME.invoker()
                .allowReceiveGameMessage(class_2561.method_43470("Recibido de Eva » hey"), false));
        assertEquals("→ Eva » hey", hudLines().get(hudLines().size() - 1));
    }

    @Test
    void eachReceivedLineReachesAutoacceso() throws Exception {
        // The bridge keeps its lines in a static list that other tests in the class also fill, so
        // it is cleared first.
        AutoaccessBridge.received.clear();

        run("chat <Bob> hola", "game Servidor » reinicio en 5 minutos");

        // Chat and game lines both reach the bridge as their plain text, in arrival order.
        assertEquals(List.of("<Bob> hola", "Servidor » reinicio en 5 minutos"), AutoaccessBridge.received);
    }

    private static boolean allowChat(String line) {
        // Fires ALLOW_CHAT with only the text and a timestamp; the other three arguments are null.
        return ClientReceiveMessageEvents.ALLOW_CHAT.invoker()
                .allowReceiveChatMessage(class_2561.method_43470(line), null, null, null, Instant.now());
    }
}
