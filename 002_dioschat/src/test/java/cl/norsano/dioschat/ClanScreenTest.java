/*
 * Walks the Clan section of the config screen and reads config.json and clan-miembros.json after
 * each step. It sets the clan name, presses Sí (autoRememberClanMembers ends false), and tries to
 * open the config folder. It then adds a message format, and adds, deactivates and deletes a
 * member.
 */
package cl.norsano.dioschat;

import static cl.norsano.dioschat.Game.run;
import static cl.norsano.dioschat.Game.screenText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClanScreenTest {
    @Test
    void clanSettingsFormatsAndMembersAreEditedAndKept(@TempDir Path gameDir) throws Exception {
        // With AWT headless the folder cannot be opened, so the screen falls back to its message.
        System.setProperty("java.awt.headless", "true");
        Game.start(gameDir);
        run("open", "press ⚙ Config", "press Clan", "type 1 Lobos", "press Sí", "press Abrir carpeta de configuración");
        assertTrue(screenText().contains("No fue posible abrir la carpeta automáticamente."));

        run("press Formatos", "type 1 [Clan] {user}: {mensaje}", "press Añadir");
        ChatTabsConfig saved = Game.saved("organizador-d3-chat/config.json", ChatTabsConfig.class);
        assertEquals("Lobos", saved.clanName);
        assertFalse(saved.autoRememberClanMembers);
        assertEquals(List.of("[Clan] {user}: {mensaje}"), saved.clanMessageFormats);

        // A nick with a space is refused with "Nick inválido.", and only Eva is later found in the
        // file.
        run("press Miembros", "type 1 no válido", "press Añadir");
        assertTrue(screenText().contains("Nick inválido."));
        run("type 1 Eva", "press Añadir", "press Activo");
        assertTrue(screenText().contains("Miembro guardado: Eva"));
        ClanMember[] members = Game.saved("organizador-d3-chat/clan-miembros.json", ClanMember[].class);
        // A member added from this screen gets source MANUAL, and pressing Activo leaves it
        // inactive.
        assertEquals(List.of("Eva", "MANUAL", false), List.of(members[0].username, members[0].source, members[0].active));

        run("press Borrar");
        assertTrue(screenText().contains("Miembro eliminado: Eva"));
        assertEquals(0, Game.saved("organizador-d3-chat/clan-miembros.json", ClanMember[].class).length);
    }
}
