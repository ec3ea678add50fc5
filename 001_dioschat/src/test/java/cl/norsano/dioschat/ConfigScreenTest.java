/*
 * Drives the config screen with typed runner commands against one game started for the whole
 * class, then reads the saved JSON file to check what each press wrote. Every test starts from the
 * config screen reached through the chat screen. All tests share one saved file, so a change made
 * in one test stays on disk for the others.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.CLIENT;
import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.screenText;
import static cl.norsano.dioschat.Game.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_408;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigScreenTest {
    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Game.start(gameDir);
    }

    @BeforeEach
    void openConfig() throws Exception {
        // Opens chat and presses its config button, so each test begins on the config screen.
        run("open", "press ⚙ Config");
    }

    @Test
    void aListIsEditedEntryByEntry() throws Exception {
        run("press Comercio", "press Añadir");
        // Pressing Añadir with an empty field only shows a prompt and adds nothing.
        assertTrue(screenText().contains("Escribe un valor antes de continuar."));

        // "type 1" fills the first text field; the new keyword is appended after the two defaults
        // and saved at once.
        run("type 1 oro", "press Añadir");
        assertTrue(screenText().contains("Elemento añadido."));
        assertEquals(List.of("vendo", "compro", "oro"), saved().tradeKeywords);

        // Editar 3 loads the third row, "oro", into the field, and Guardar cambio replaces it in
        // place, keeping its position.
        run("press Editar 3", "type 1 plata", "press Guardar cambio");
        assertTrue(screenText().contains("Elemento actualizado."));
        assertEquals(List.of("vendo", "compro", "plata"), saved().tradeKeywords);

        run("press Activado 3");
        // Toggling keeps "plata" in the list and stores false for it in enabledEntries under the
        // "trade" list key.
        assertFalse(saved().enabledEntries.get("trade").get("plata"));

        // Removing the third row brings the saved list back to the two defaults.
        run("press Eliminar 3");
        assertTrue(screenText().contains("Elemento eliminado."));
        assertEquals(List.of("vendo", "compro"), saved().tradeKeywords);
    }

    @Test
    void aNickListRefusesAnInvalidNick() throws Exception {
        // The space makes the nick invalid, so the message explains the allowed characters and
        // groupUsers stays empty.
        run("press Grupo", "type 1 no válido", "press Añadir");

        assertTrue(screenText().contains("Nick inválido: usa letras, números o guion bajo."));
        assertTrue(saved().groupUsers.isEmpty());
    }

    @Test
    void tabsServerHistoryAndOptionsAreSavedWhenLeavingAPageOrClosing() throws Exception {
        // Desactivado toggles the Grupo tab, which starts hidden, to visible. Moving from the
        // Servidor page to Historial saves the server name typed there.
        run("press Desactivado", "press Servidor", "type 1 DIOSESMON", "press Historial");
        assertTrue(saved().visibleTabs.get("GROUP"));
        assertEquals("DIOSESMON", saved().serverName);

        // The typed 20 is saved as 50 once the page is left. Palabra completa on the Comercio
        // options turns tradeWholeWord off.
        run("type 1 20", "press Comercio", "press Opciones", "press Palabra completa");
        assertFalse(saved().tradeWholeWord);
        assertEquals(50, saved().maxStoredMessages);

        run("press Personal", "press Opciones", "press Cualquiera");
        assertTrue(saved().personalMatchAll);

        // Guardar y volver saves the typed name and returns to a class_408 screen, where a Grupo
        // button is now found.
        run("press General", "press Servidor", "type 1 SRV", "press Guardar y volver");
        assertEquals("SRV", saved().serverName);
        assertTrue(CLIENT.field_1755 instanceof class_408);
        assertTrue(widget("Grupo").field_22764);
    }

    @Test
    void muteRowsMoveBetweenTemporaryAndPermanent() throws Exception {
        // An invalid nick is refused for a session mute, with its own shorter message.
        run("press Tranquilo", "type 1 no válido", "press Silenciar sesión");
        assertTrue(screenText().contains("Nick inválido."));

        // Bob is muted for the session, and then Permanente moves him to permanentMutedUsers in
        // the saved file.
        run("type 1 Bob", "press Silenciar sesión", "press Permanente");
        assertTrue(screenText().contains("Silencio permanente: Bob"));
        assertEquals(List.of("Bob"), saved().permanentMutedUsers);

        // On the Permanentes list, Activado disables Bob's mute without removing it; the enabled
        // state is stored under the lowercased key "bob".
        run("press Permanentes", "press Activado");
        assertFalse(saved().enabledEntries.get("muted_permanent").get("bob"));
        // Eliminar removes the mute entirely, so the saved permanent list ends up empty.
        run("press Eliminar");
        assertTrue(screenText().contains("Silencio eliminado: Bob"));
        assertTrue(saved().permanentMutedUsers.isEmpty());
    }

    private static ChatTabsConfig saved() throws Exception {
        // Reads the file the mod saved in the config folder and parses it as a config.
        return Game.saved("organizador-d3-chat.json", ChatTabsConfig.class);
    }
}
