/*
 * Drives a running game through Game's scripted commands to check the Capturador flow from start
 * to end. A chat line first reaches the Comercio tab, and its capture view names the detected
 * player. The suggested rule is then created and set to hide the line in that tab, and the result
 * is checked in the saved reglas.json and in the HUD.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.hudLines;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.screenText;
import static cl.norsano.dioschat.Game.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CapturadorTest {
    @Test
    void aCapturedMessageShowsWhatWasDetectedAndBecomesARule(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        run("chat <Steve> vendo pico de diamante");
        tab("Comercio");
        assertTrue(hudLines().contains("<Steve> vendo pico de diamante"));

        // Ver opens the detail of the captured line, which shows Steve detected as {user} and a
        // suggested pattern with that name replaced.
        run("press ⚙ Config", "press Capturador", "press Ver");
        List<String> detail = screenText();
        assertTrue(detail.contains("Jugador → Steve  ({user})"));
        assertTrue(detail.contains("Regla sugerida: Mensaje coincide patrón ‘<{user}> vendo pico de diamante’"));

        run("press Crear regla", "press Capturador", "press Ocultar en Comercio", "press Cerrar");
        ChatRule[] rules = Game.saved("organizador-d3-chat/reglas.json", ChatRule[].class);
        // Two rules are expected: index 0 hides the line in TRADE, and index 1 carries the
        // captured line's name and pattern with TRADE left on DEFAULT.
        assertEquals(RuleActionMode.HIDE, rules[0].action(ChatTab.TRADE).mode);
        assertEquals("Captura · <Steve> vendo pico de diamante", rules[1].name);
        assertEquals("<{user}> vendo pico de diamante", rules[1].conditions.get(0).value);
        assertEquals(RuleActionMode.DEFAULT, rules[1].action(ChatTab.TRADE).mode);
        assertFalse(hudLines().contains("<Steve> vendo pico de diamante"));
    }
}
