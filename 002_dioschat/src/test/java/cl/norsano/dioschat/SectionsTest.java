/*
 * Uses Game's runner on one shared game to edit the General, Comercio and Tranquilo sections of
 * the config screen. Each change is checked in config.json. It also pages through Ayuda.
 * @BeforeEach reopens Config so each test starts from the same screen.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.screenText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SectionsTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
    }

    @BeforeEach
    void openConfig() throws Exception {
        run("open", "press ⚙ Config");
    }

    @Test
    void generalComercioAndTranquiloEditTheConfig() throws Exception {
        // The Desactivado toggle leaves GROUP visible, and after typing 20 in Historial
        // maxStoredMessages still reads 50.
        run("press Desactivado", "press Servidor", "type 1 DIOSESMON", "press Historial", "type 1 20", "press Comercio");
        assertTrue(saved().visibleTabs.get("GROUP"));
        assertEquals("DIOSESMON", saved().serverName);
        assertEquals(50, saved().maxStoredMessages);

        // oro is appended after vendo and compro, and Palabra completa switches tradeWholeWord
        // off.
        run("type 1 oro", "press Añadir", "press Opciones", "press Palabra completa");
        assertEquals(List.of("vendo", "compro", "oro"), saved().tradeKeywords);
        assertFalse(saved().tradeWholeWord);

        // Bob is muted permanently, the Activado toggle stores bob disabled under muted_permanent,
        // and Eliminar empties the list.
        run("press Tranquilo", "type 1 Bob", "press Silenciar sesión", "press Permanente");
        assertEquals(List.of("Bob"), saved().permanentMutedUsers);
        run("press Permanentes", "press Activado");
        assertFalse(saved().enabledEntries.get("muted_permanent").get("bob"));
        run("press Eliminar");
        assertTrue(saved().permanentMutedUsers.isEmpty());
    }

    @Test
    void everyHelpPageOpens() throws Exception {
        // Each pair is a button and a heading its page must show; Ayuda opens on Inicio, so that
        // button is not pressed.
        List<List<String>> pages = List.of(
                List.of("Inicio", "Guía rápida de D3purador Chat"),
                List.of("Campos", "Qué significa cada campo"),
                List.of("Variables", "Variables: partes del mensaje que pueden cambiar"),
                List.of("Prioridad", "Cómo funciona la prioridad"),
                List.of("Y / O / NO", "Y, O, Y NO y O NO"));
        run("press Ayuda");
        for (List<String> page : pages) {
            if (!page.get(0).equals("Inicio")) run("press " + page.get(0));
            assertTrue(screenText().contains(page.get(1)), page.get(0));
        }
    }

    private static ChatTabsConfig saved() throws Exception {
        return Game.saved("organizador-d3-chat/config.json", ChatTabsConfig.class);
    }
}
