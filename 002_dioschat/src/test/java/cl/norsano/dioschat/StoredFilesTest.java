/*
 * Reads stored files directly. ClanMemberStore.load cleans clan-miembros.json, and observe and
 * addManual change the member list; reloading shows what was kept. PortableRulesFile.read refuses
 * a missing file and drops empty entries.
 */
package cl.norsano.dioschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoredFilesTest {
    @TempDir
    Path gameDir;

    @Test
    void clanMembersAreReadCleanedAndKept() throws Exception {
        System.setProperty("standin.gameDir", gameDir.toString());
        Path file = ChatTabsConfig.v2ConfigFolder().resolve("clan-miembros.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"username\": \"Eva\"}, {\"username\": \"eva\", \"source\": \"\"}, {\"username\": \"no válido\"}]");

        ClanMemberStore store = ClanMemberStore.load();
        // Eva and eva survive as a single "eva AUTOMATICO", and the nick with a space is dropped.
        assertEquals(List.of("eva AUTOMATICO"), describe(store));
        store.observe("Bob");
        // addManual returns false for bob, already observed as Bob, and true for the new Zed.
        assertFalse(store.addManual("bob"));
        assertTrue(store.addManual("Zed"));

        // The reload shows bob now MANUAL and lists bob, eva and Zed in that order.
        assertEquals(List.of("bob MANUAL", "eva AUTOMATICO", "Zed MANUAL"), describe(ClanMemberStore.load()));
    }

    @Test
    void aPortableFileIsReadOnlyWhenPresentAndWithoutEmptyEntries() throws Exception {
        Path file = gameDir.resolve("reglas.d3reglas.json");
        // A missing file raises IllegalArgumentException with the message "Archivo no encontrado".
        assertEquals("Archivo no encontrado", assertThrows(IllegalArgumentException.class, () -> PortableRulesFile.read(file)).getMessage());

        Files.writeString(file, "{\"type\": \"d3purador-chat-rules\", \"formatVersion\": 1, \"rules\": [null, {\"name\": \"\"}]}");
        // The null entry is dropped, and the empty name is repaired to "Regla sin nombre".
        List<ChatRule> rules = PortableRulesFile.read(file);
        assertEquals(1, rules.size());
        assertEquals("Regla sin nombre", rules.get(0).name);
    }

    private static List<String> describe(ClanMemberStore store) {
        return store.members().stream().map(member -> member.username + " " + member.source).toList();
    }
}
