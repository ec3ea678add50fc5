/*
 * Drives the mod through Game's commands in a temporary game folder, then checks the current
 * screen's widgets: a config button first, then eight tab buttons in a fixed order, and that after
 * tab(label) each tab's own button is inactive.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.tab;
import static cl.norsano.dioschat.Game.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabButtonsTest {
    @Test
    void allEightTabsGetAButtonAndEachCanBeShown(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
        run("open", "press ⚙ Config", "press Desactivado", "press Cerrar");
        List<String> tabs = List.of("General", "Comercio", "Tranquilo", "Privado", "Filtrado", "Grupo", "Clan", "Servidor");
        assertEquals("⚙ Config", CLIENT.field_1755.widgets().get(0).message().getString());
        // subList(1, 9) takes indices 1 through 8, exactly the eight tabs, so an extra, missing or
        // reordered tab fails here.
        assertEquals(tabs, CLIENT.field_1755.widgets().subList(1, 9).stream().map(w -> w.message().getString()).toList());

        for (String label : tabs) {
            tab(label);
            // The label is the failure message, naming the tab whose button stayed active.
            assertFalse(widget(label).field_22763, label);
        }
    }
}
