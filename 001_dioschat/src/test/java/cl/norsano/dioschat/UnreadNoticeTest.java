/*
 * Checks, through the Game test driver, the flow for a private message that arrives while PRIVATE
 * is hidden in the config file: it first shows in the HUD, and after the Config and Desactivado
 * presses and a reopen, the last HUD line is a notice. That notice's style at "Tienes" carries
 * organizador_d3_chat:open_private. Clicking it leaves the Privado widget's field_22763 false and
 * the HUD showing "→ Steve » hola".
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.styleAt;
import static cl.norsano.dioschat.Game.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 002 runs this test too, carrying the file over. */
class UnreadNoticeTest {
    @Test
    void theUnreadNoticeWaitsForPrivadoThenOpensIt(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // This file name is the first-release one that ChatTabsConfig.load reads from when the
        // folder's config.json does not exist yet.
        Files.writeString(gameDir.resolve("config/organizador-d3-chat.json"), "{\"visibleTabs\": {\"PRIVATE\": false}}");
        Game.start(gameDir);
        run("user Ana", "game Recibido de Steve » hola", "open");
        assertEquals(List.of("Recibido de Steve » hola"), hudLines());

        run("press ⚙ Config", "press Desactivado", "close", "open");
        assertEquals("Tienes un mensaje en Privado", hudLines().get(hudLines().size() - 1));
        assertEquals("organizador_d3_chat:open_private", styleAt("Tienes").method_10955());

        run("click Tienes");

        assertFalse(widget("Privado").field_22763);
        assertEquals(List.of("→ Steve » hola"), hudLines());
    }
}
